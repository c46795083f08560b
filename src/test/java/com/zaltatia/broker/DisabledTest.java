/*
 * With enable set to false, every public broker call must return without error. The report must
 * hold -1 in every field after the first. Neither logGame nor the request topic may get a record
 * for this game.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DisabledTest {

	@Test
	void disabledBrokerDoesNothing() throws Exception {
		Broker broker = TestKit.start(TestKit.config().put("enable", false));
		broker.addProcessor("chat", message -> {
		});
		broker.sendLog("off");
		broker.sendLog("off", "logGame");
		broker.send("k", "off", "logGame");
		broker.send("k", 0, "off", "logGame");
		broker.sendCheckPayment("42", "r1");
		broker.sendUpdateVersion();
		broker.setIndex(1);
		broker.monitorConsumer();
		broker.getEnablePayment("42");
		broker.getDetailPayment("42");

		// A disabled broker's report has 17 fields; field 0 is left unchecked.
		String[] report = broker.createReport().split("\\|");
		assertEquals(17, report.length);
		for (int i = 1; i < report.length; i++)
			assertEquals("-1", report[i]);
		assertTrue(TestKit.records("logGame", r -> TestKit.gameId.equals(r.key()) || r.value().equals("off"), 1, 3000)
				.isEmpty());
		assertTrue(TestKit.records("request", r -> TestKit.gameId.equals(r.key()), 1, 3000).isEmpty());
	}
}
