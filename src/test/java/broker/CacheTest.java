package broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltatia.broker.TestKit;
import com.zaltatia.broker.entities.EnablePaymentInfo;

import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

import org.junit.jupiter.api.Test;

class CacheTest {

	@Test
	void localCacheStandsInFrontOfMemcached() throws Exception {
		TestKit.start(TestKit.config());
		MemcachedCache cache = MemcachedCache.getInstance();
		String key = "cache_" + TestKit.gameId;
		cache.set(key, "local", 60);
		MemcachedClient memcached = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
		// The cache's write is not awaited: let it land before the test's own write.
		for (int i = 0; i < 60 && !"local".equals(memcached.get(key)); i++)
			Thread.sleep(500);
		// Overwrites the key straight in memcached, so only a read that skips the local layer can
		// see "behind".
		memcached.set(key, 60, "behind").get();
		assertEquals("local", cache.get(key));
		cache.flushLocalCache();
		assertEquals("behind", cache.get(key));
		memcached.shutdown();

		EnablePaymentInfo info = new EnablePaymentInfo(77);
		info.setEnable(true);
		info.setVersion(5);
		info.setDetail("vip");
		EnablePaymentInfo.save(info);
		// Flushing first makes load read the saved fields back from memcached rather than from the
		// local layer.
		cache.flushLocalCache();
		EnablePaymentInfo loaded = EnablePaymentInfo.load(77);
		assertEquals(77, loaded.getUserId());
		assertTrue(loaded.isEnable());
		assertEquals(5, loaded.getVersion());
		assertEquals("vip", loaded.getDetail());
	}

	@Test
	void localCacheRules() throws Exception {
		LocalCache<String, Object> cache = new LocalCache<>(2);
		cache.put("short", "x", 1);
		Thread.sleep(1100);
		assertNull(cache.get("short"));

		cache.put("a", "1", 60);
		cache.put("b", "2", 60);
		// Reading "a" makes it the most recently used, so putting "c" over the size of 2 evicts
		// "b" instead.
		cache.get("a");
		cache.put("c", "3", 60);
		assertFalse(cache.containsKey("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));

		cache.put("none", null, 60);
		assertNull(cache.get("none"));
		// containsKey tells a stored null apart from an absent key, which get alone cannot do.
		assertTrue(cache.containsKey("none"));
	}
}
