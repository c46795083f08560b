/*
 * Starts an SSL broker whose store paths point into an empty directory, then copies the stores in,
 * and expects a log sent after that to reach logGame.
 */
package com.zaltatia.broker;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SslLateStoresTest {

	@Test
	void producerStartedBeforeItsStoresExistSendsOnceTheyDo() throws Exception {
		Path dir = Files.createTempDirectory("stores");
		JSONObject config = SslTest.sslConfig("changeit");
		config.getJSONObject("security").put("truststoreLocation", dir + "/kafka.truststore.p12")
				.put("keystoreLocation", dir + "/kafka.keystore.p12");
		Broker broker = TestKit.start(config);
		// The stores appear only after start, so the send must succeed once they exist rather than
		// depending on them at start.
		for (String store : new String[] { "kafka.truststore.p12", "kafka.keystore.p12" })
			Files.copy(TestKit.root.resolve("ssl/" + store), dir.resolve(store));
		broker.sendLog("late-" + TestKit.gameId);
		TestKit.awaitRecord("logGame", r -> r.value().startsWith("late-" + TestKit.gameId));
	}
}
