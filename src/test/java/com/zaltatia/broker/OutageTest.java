/*
 * Starts one broker for both tests against a Kafka address where nothing answers, with maxFail 0
 * and queueOnlyDisableUser set. One test follows the report counters while logs wait; the other
 * checks that MemcachedCache reads come from memcached itself.
 */
package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import broker.MemcachedCache;

import com.zaltatia.broker.entities.EnablePaymentInfo;

import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Kafka is unreachable here, and the local cache is off, so the cache reads go to memcached.
 */
class OutageTest {
	static Broker broker;

	@BeforeAll
	static void start() throws Exception {
		broker = TestKit.start(TestKit.config().put("brokers", "127.0.0.1:1").put("maxFail", 0)
				.put("queueOnlyDisableUser", true)
				.put("database", TestKit.config().getJSONObject("database").put("useKittyCache", false)));
	}

	static void cache(int userId, boolean enable) {
		EnablePaymentInfo info = new EnablePaymentInfo(userId);
		info.setEnable(enable);
		info.setVersion(1);
		EnablePaymentInfo.save(info);
	}

	@Test
	void recordsWaitWhileDisconnected() throws Exception {
		cache(801, true);
		cache(802, false);
		String[] report = broker.createReport().split("\\|");
		// Polls once a second, up to 100 times, until field 18 reads 2 after the two saves.
		for (int i = 0; i < 100 && !report[18].equals("2"); i++) {
			Thread.sleep(1000);
			report = broker.createReport().split("\\|");
		}
		assertEquals("2", report[18]);
		int pending = Integer.parseInt(report[11]);

		broker.sendLog("login|801");
		broker.sendLog("login|802");
		report = broker.createReport().split("\\|");
		// The two login logs must raise field 11 by exactly one, while field 18 stays at 2.
		assertEquals(pending + 1, Integer.parseInt(report[11]));
		assertEquals("2", report[18]);
	}

	@Test
	void withoutLocalCacheReadsComeFromMemcached() throws Exception {
		String key = "nolocal_" + TestKit.gameId;
		MemcachedCache.getInstance().set(key, "mine", 60);
		MemcachedClient memcached = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
		memcached.set(key, 60, "behind").get();
		memcached.shutdown();
		// The value written through MemcachedCache was overwritten in memcached, and the read
		// returns the newer value.
		assertEquals("behind", MemcachedCache.getInstance().get(key));
	}
}
