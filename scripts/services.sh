#!/usr/bin/env bash
# Starts, on loopback and only where they are not already running, memcached on 11211 and a
# single-node Kafka broker in KRaft mode, run from the kafka_2.13 jars on the test classpath:
# plain text on 9092, SSL on 9094 with the key and trust stores made here in ssl/ (git ignores it).
set -euo pipefail
cd "$(dirname "$0")/.."
run=target/services
mkdir -p "$run"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
    for _ in $(seq 1 120); do listening "$1" && return 0; sleep 1; done
    echo "nothing listens on port $1; see $run" >&2
    return 1
}

if ! listening 11211; then
    if ! command -v memcached >/dev/null; then
        apt-get update -qq && apt-get install -y -qq memcached >/dev/null
    fi
    memcached -d -u root -l 127.0.0.1 -p 11211 -m 64
fi

ssl=$PWD/ssl
if [ ! -f "$ssl/kafka.truststore.p12" ]; then
    mkdir -p "$ssl"
    keytool -genkeypair -alias kafka -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$ssl/kafka.keystore.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias kafka -keystore "$ssl/kafka.keystore.p12" -storepass changeit \
        -file "$ssl/kafka.crt"
    keytool -importcert -noprompt -alias kafka -file "$ssl/kafka.crt" -storetype PKCS12 \
        -keystore "$ssl/kafka.truststore.p12" -storepass changeit
fi

if ! listening 9092; then
    mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$run/cp.txt"
    cat > "$run/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093,SSL://127.0.0.1:9094
advertised.listeners=PLAINTEXT://127.0.0.1:9092,SSL://127.0.0.1:9094
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT,SSL:SSL
ssl.keystore.type=PKCS12
ssl.keystore.location=$ssl/kafka.keystore.p12
ssl.keystore.password=changeit
ssl.key.password=changeit
ssl.truststore.type=PKCS12
ssl.truststore.location=$ssl/kafka.truststore.p12
ssl.truststore.password=changeit
log.dirs=$PWD/$run/kafka-logs
auto.create.topics.enable=true
num.partitions=2
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    kafka="java -Xmx512m -cp $(cat "$run/cp.txt")"
    if [ ! -f "$run/kafka-logs/meta.properties" ]; then
        $kafka kafka.tools.StorageTool format -t "$($kafka kafka.tools.StorageTool random-uuid)" \
            -c "$run/server.properties" >"$run/format.log" 2>&1
    fi
    nohup $kafka kafka.Kafka "$run/server.properties" >"$run/kafka.log" 2>&1 &
fi

wait_for 11211
wait_for 9092
wait_for 9094
echo "memcached on 127.0.0.1:11211, Kafka on 127.0.0.1:9092 (SSL on 9094)"
