/*
 * With a wrong truststore password, nothing works in either direction: no log reaches logGame
 * within 10 seconds, and no answer reaches the game within 5 more.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SslWrongPasswordTest {

	@Test
	void wrongTruststorePasswordDeliversNothing() throws Exception {
		Broker broker = TestKit.start(SslTest.sslConfig("wrong"));
		broker.sendLog("insecure-" + TestKit.gameId);
		TestKit.answer(System.currentTimeMillis() + "|9|false|1");
		assertTrue(TestKit.records("logGame", r -> r.value().startsWith("insecure-" + TestKit.gameId), 1, 10000)
				.isEmpty());
		assertNull(TestKit.answers.poll(5, TimeUnit.SECONDS));
	}
}
