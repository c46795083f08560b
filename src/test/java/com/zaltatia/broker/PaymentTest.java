/*
 * Runs the payment round trip against Kafka. Checks go to the request topic, TestKit puts answers
 * on the response topic, and the test reads the broker's state and report afterwards. The three
 * ordered tests build on each other: user 42's answer and version 3 from the first decide what the
 * second expects, and the third counts only answers after its own createReport call. A chat
 * handler named in otherProcessor, and one added at run time, must each get records with their own
 * key.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaymentTest {
	static Broker broker;

	@BeforeAll
	static void start() throws Exception {
		broker = TestKit.start(TestKit.config().put("otherProcessor", new JSONObject().put("chatHandler",
				new JSONObject().put("classpath", TestKit.Chat.class.getName()).put("key", "chat"))));
		TestKit.awaitConsumer(broker);
	}

	/**
	 * Counts request records keyed by this game whose value is a number and then userAndRoom. It
	 * reads until count match or waitMs passes.
	 */
	static int requests(String userAndRoom, int count, long waitMs) {
		return TestKit.records("request",
				r -> TestKit.gameId.equals(r.key()) && r.value().matches("\\d+\\|" + userAndRoom), count, waitMs)
				.size();
	}

	static long now() {
		return System.currentTimeMillis();
	}

	@Test
	@Order(1)
	void paymentCheckRoundTrip() throws Exception {
		broker.sendCheckPayment("42", "r1");
		assertEquals(1, requests("42\\|r1", 1, 30000));

		TestKit.answer(now() + "|42|true|3|1|vip");
		assertEquals("42|true|vip", TestKit.nextAnswer());
		assertEquals(true, broker.getEnablePayment("42"));
		assertEquals("vip", broker.getDetailPayment("42"));
		assertEquals(3, broker.getVersion());
		assertNull(broker.getEnablePayment("41"));

		// A second check for a user already answered is answered locally at once: the answer is
		// queued without waiting, and asking for 2 requests still finds 1.
		broker.sendCheckPayment("42", "r1");
		assertEquals("42|true|vip", TestKit.answers.poll());
		assertEquals(1, requests("42\\|r1", 2, 3000));
	}

	@Test
	@Order(2)
	void versionRules() throws Exception {
		// Version 2 is below the current 3, so user 42 stays enabled, though the game still gets
		// the answer.
		TestKit.answer(now() + "|42|false|2");
		assertEquals("42|false", TestKit.nextAnswer());
		assertEquals(true, broker.getEnablePayment("42"));

		TestKit.answer(now() + "|43|false|3");
		assertEquals("43|false", TestKit.nextAnswer());
		assertEquals(false, broker.getEnablePayment("43"));
		broker.sendCheckPayment("43", "r2");
		assertEquals(1, requests("43\\|r2", 1, 30000));

		// Moving the version to 4 drops what is known for 42, so a new check sends a request and
		// gets no local answer.
		TestKit.answer(now() + "|UPDATEVERSION|4");
		for (int i = 0; i < 100 && broker.getVersion() != 4; i++)
			Thread.sleep(100);
		assertEquals(4, broker.getVersion());
		assertNull(broker.getEnablePayment("42"));
		broker.sendCheckPayment("42", "r3");
		assertEquals(1, requests("42\\|r3", 1, 30000));
		assertNull(TestKit.answers.poll());
	}

	@Test
	@Order(3)
	void reportCountsAnswers() throws Exception {
		// Called once first so that the counts checked below cover only the two answers that
		// follow.
		broker.createReport();
		// The first answer is timestamped 100 ms back, with a second timestamp 200 ms back after
		// #. The report must then show 2 in field 3, 1 each in fields 5 and 7, and at least 100 in
		// fields 4, 6 and 8.
		TestKit.answer((now() - 100) + "|50|false|4|0#" + (now() - 200));
		TestKit.answer((now() - 100) + "|51|true|4|1");
		assertEquals("50|false", TestKit.nextAnswer());
		assertEquals("51|true", TestKit.nextAnswer());

		String[] report = broker.createReport().split("\\|");
		assertEquals("2", report[3]);
		assertTrue(Double.parseDouble(report[4]) >= 100);
		assertEquals("1", report[5]);
		assertTrue(Double.parseDouble(report[6]) >= 100);
		assertEquals("1", report[7]);
		assertTrue(Double.parseDouble(report[8]) >= 100);
	}

	@Test
	void otherKeysReachTheirHandlers() throws Exception {
		TestKit.answer("chat", "hello");
		assertEquals("hello", TestKit.Chat.received.poll(30, TimeUnit.SECONDS));

		LinkedBlockingQueue<String> room = new LinkedBlockingQueue<>();
		broker.addProcessor("room", room::add);
		TestKit.answer("room", "joined");
		assertEquals("joined", room.poll(30, TimeUnit.SECONDS));
	}

	@Test
	void recordsWithoutKeyOrTimestampLeaveTheConsumerRunning() throws Exception {
		// The null-keyed record gives the game no answer, while the one with nothing after # still
		// does.
		TestKit.answer(null, now() + "|60|true|4");
		TestKit.answer(now() + "|61|true|4#");
		assertEquals("61|true", TestKit.nextAnswer());
	}
}
