/*
 * Checks sending and receiving over the SSL listener on port 9094, using the stores under ssl/ in
 * the working directory.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SslTest {

	/** The stores that scripts/services.sh makes, and the broker's SSL port. */
	static JSONObject sslConfig(String truststorePassword) {
		// Only the truststore password varies, so a test can pass a wrong one while the other
		// settings stay fixed.
		String ssl = TestKit.root.resolve("ssl") + "/";
		return TestKit.config().put("brokers", "127.0.0.1:9094").put("security", new JSONObject()
				.put("isSecured", true).put("protocol", "SSL")
				.put("truststoreLocation", ssl + "kafka.truststore.p12").put("truststorePassword", truststorePassword)
				.put("keystoreLocation", ssl + "kafka.keystore.p12").put("keystorePassword", "changeit")
				.put("keyPassword", "changeit").put("endpointIdentificationAlgorithm", "https"));
	}

	@Test
	void sendsAndReceivesOverSsl() throws Exception {
		Broker broker = TestKit.start(sslConfig("changeit"));
		broker.sendLog("secure-" + TestKit.gameId);
		TestKit.awaitRecord("logGame", r -> r.value().startsWith("secure-" + TestKit.gameId));

		// Consuming is checked after producing; awaitConsumer's pings and the answer go over the
		// plain listener on 9092, and the SSL consumer must read them.
		TestKit.awaitConsumer(broker);
		TestKit.answer(System.currentTimeMillis() + "|9|false|1");
		assertEquals("9|false", TestKit.nextAnswer());
	}
}
