#!/usr/bin/env bash
# Starts the servers and the stand-in payment service (stubs/), runs the example game server
# (example/) with the shipped conf/configBroker.json, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
run="java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp $cp"

$run stubs/PaymentService.java >target/payment-service.log 2>&1 &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 1 60); do grep -q '^ready' target/payment-service.log && break; sleep 1; done

$run example/GameServer.java
