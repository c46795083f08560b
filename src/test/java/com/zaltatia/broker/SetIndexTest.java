/*
 * After setIndex(1), the consumer must read the new partition of the response topic while keeping
 * its key handlers and the game callback. Logs must go to partition 1.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SetIndexTest {

	@Test
	void movedPartitionKeepsHandlers() throws Exception {
		Broker broker = TestKit.start(TestKit.config());
		TestKit.awaitConsumer(broker);
		LinkedBlockingQueue<String> chat = new LinkedBlockingQueue<>();
		broker.addProcessor("chat", chat::add);

		broker.setIndex(1);
		// TestKit.answer sends to the partition of CommonConfig's server index, so this waits for
		// the consumer on the moved partition.
		TestKit.awaitConsumer(broker);
		TestKit.answer("chat", "hello");
		assertEquals("hello", chat.poll(30, TimeUnit.SECONDS));
		TestKit.answer(System.currentTimeMillis() + "|7|false|1");
		assertEquals("7|false", TestKit.nextAnswer());

		broker.sendLog("moved-" + TestKit.gameId);
		assertEquals(1, TestKit.awaitRecord("logGame", r -> r.value().startsWith("moved-" + TestKit.gameId)).partition());
	}
}
