package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startedConsumerAnnouncesTheVersion() throws Exception {
		TestKit.start(TestKit.config());
		TestKit.awaitRecord("request",
				r -> TestKit.gameId.equals(r.key()) && r.value().matches("\\d+\\|UPDATEVERSION\\|3\\.1\\.7"));
	}

	@Test
	void logTestWritesToItsOwnLogger() throws Exception {
		Broker broker = TestKit.start(TestKit.config());
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			broker.logTest(42, true, "room7");
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("TestEnablePayment - 42|true|room7"), out.toString());
	}
}
