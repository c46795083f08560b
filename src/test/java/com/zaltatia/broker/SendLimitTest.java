/*
 * With maxFail and maxAll at 0, a burst of 100 logs to a fresh topic must lose some, so fewer than
 * 100 arrive within 10 seconds.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SendLimitTest {

	@Test
	void recordsOverTheQueueLimitsAreDroppedWhileEveryWorkerIsBusy() throws Exception {
		Broker broker = TestKit.start(TestKit.config().put("maxFail", 0).put("maxAll", 0));
		String topic = "burst" + TestKit.gameId;
		for (int i = 0; i < 100; i++)
			broker.sendLog("n" + i, topic);
		assertTrue(TestKit.records(topic, r -> true, 100, 10000).size() < 100);
	}
}
