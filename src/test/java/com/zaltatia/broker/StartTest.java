/*
 * Checks start-up: callers on other threads reaching Broker.getInstance while the first start is
 * running, the version request the started consumer sends, and where logTest writes. The first
 * test must run before any broker exists in this JVM.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	/** Other threads of the game server that reach the broker while the first call still starts it. */
	@Test
	@Order(1)
	void callsDuringStartWaitUntilTheBrokerIsReady() throws Exception {
		// TestKit.start changes user.dir before it calls getInstance, so a change shows that the
		// first thread has begun starting.
		String dir = System.getProperty("user.dir");
		Thread first = new Thread(() -> assertDoesNotThrow(() -> TestKit.start(TestKit.config())));
		first.start();
		while (dir.equals(System.getProperty("user.dir")))
			Thread.onSpinWait();
		List<String> reports = new CopyOnWriteArrayList<>();
		List<Thread> callers = new ArrayList<>();
		// Starts a caller every 2 ms while the first thread lives; every report must end in "|1",
		// so none may return before the broker is ready.
		while (first.isAlive()) {
			Thread caller = new Thread(() -> reports.add(Broker.getInstance().createReport()));
			caller.start();
			callers.add(caller);
			Thread.sleep(2);
		}
		for (Thread caller : callers)
			caller.join();
		assertEquals(0, reports.stream().filter(r -> !r.endsWith("|1")).count());
	}

	@Test
	void startedConsumerAnnouncesTheVersion() throws Exception {
		TestKit.start(TestKit.config());
		// The value is a timestamp, UPDATEVERSION and 3.1.7, keyed by the game id.
		TestKit.awaitRecord("request",
				r -> TestKit.gameId.equals(r.key()) && r.value().matches("\\d+\\|UPDATEVERSION\\|3\\.1\\.7"));
	}

	@Test
	void logTestWritesToItsOwnLogger() throws Exception {
		Broker broker = TestKit.start(TestKit.config());
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is swapped to capture the log line and restored in finally, so later output
		// still prints.
		System.setErr(new PrintStream(out, true));
		try {
			broker.logTest(42, true, "room7");
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("TestEnablePayment - 42|true|room7"), out.toString());
	}
}
