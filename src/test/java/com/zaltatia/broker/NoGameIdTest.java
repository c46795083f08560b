/*
 * Starting from a config without gameId must succeed, while a payment check must then throw.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NoGameIdTest {

	@Test
	void paymentCheckThrowsWithoutGameId() throws Exception {
		JSONObject config = TestKit.config();
		config.remove("gameId");
		Broker broker = TestKit.start(config);
		assertThrows(Exception.class, () -> broker.sendCheckPayment("42", "r1"));
	}
}
