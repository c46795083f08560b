/*
 * Checks where records land with timeUnit set to 2. This covers sendLog to its default and to a
 * named topic, send with and without a partition, and the report the broker puts on the monitor
 * topic without being asked.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SendTest {
	static Broker broker;
	static final String id = TestKit.gameId;

	@BeforeAll
	static void start() throws Exception {
		broker = TestKit.start(TestKit.config().put("timeUnit", 2));
	}

	@Test
	void customRecordsLandWhereTheyAreSent() {
		long before = System.currentTimeMillis();
		broker.sendLog("line-" + id);
		broker.sendLog("log-" + id, "custom");
		broker.send("k1", "v1-" + id, "custom");
		// Only this call names a partition, and it alone lands off partition 0.
		broker.send("k2", 1, "v2-" + id, "custom");

		// The default log topic is logGame; the record is keyed by the game id on partition 0.
		ConsumerRecord<String, String> r = TestKit.awaitRecord("logGame", x -> x.value().startsWith("line-" + id));
		assertEquals(id, r.key());
		assertEquals(0, r.partition());
		// The value gets "|" and the send time in milliseconds appended, which must fall between
		// before and now.
		long sent = Long.parseLong(r.value().substring(("line-" + id + "|").length()));
		assertTrue(sent >= before && sent <= System.currentTimeMillis());

		r = TestKit.awaitRecord("custom", x -> x.value().equals("log-" + id));
		assertEquals(id, r.key());
		assertEquals(0, r.partition());
		r = TestKit.awaitRecord("custom", x -> x.value().equals("v1-" + id));
		assertEquals("k1", r.key());
		assertEquals(0, r.partition());
		r = TestKit.awaitRecord("custom", x -> x.value().equals("v2-" + id));
		assertEquals("k2", r.key());
		assertEquals(1, r.partition());
	}

	@Test
	void reportGoesToMonitorTopic() {
		// No call here sends the report; the test waits up to 30 seconds for the broker to put it
		// on monitor.
		ConsumerRecord<String, String> r = TestKit.awaitRecord("monitor", x -> id.equals(x.key()));
		assertEquals(0, r.partition());
		String[] fields = r.value().split("\\|");
		assertEquals(19, fields.length);
		assertTrue(Long.parseLong(fields[0]) > 0);
		// Of the report's 19 fields, field 0 must be positive, field 9 "0" and field 18 "1".
		assertEquals("0", fields[9]);
		assertEquals("1", fields[18]);
	}
}
