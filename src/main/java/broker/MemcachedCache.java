/*
 * Wraps a single memcached server behind a lazily created shared instance, with an optional
 * in-process LocalCache in front of it. Construction reads the "database" config block, builds the
 * local cache and the client, then pauses ten seconds whether or not the connection succeeded. If
 * setup fails the client stays null, and set and get then do nothing and return null. With the
 * local cache on, reads check it first and fill it on a miss, and writes go to both.
 */
package broker;

import com.zaltatia.broker.Broker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcachedCache {
	private static final Object lock = new Object();
	private static volatile MemcachedCache theInstance = null;

	private MemcachedClient conn = null;
	private JSONObject databaseConfig;

	/**
	 * 30 days in seconds, 2,592,000.
	 */
	private int expiryMax = 30 * 24 * 60 * 60;

	private LocalCache<String, Object> localCache;
	/**
	 * Local entries live this many seconds (8 hours, 28,800), whatever expiry is passed to set.
	 */
	private int ttlInSeconds = 8 * 60 * 60;
	private int localCacheSize = 200000;
	private boolean useLocalCache = false;

	private static Logger logger = LoggerFactory.getLogger("Broker");

	public MemcachedCache() {
		this.init();
	}

	/**
	 * The volatile field lets callers skip the lock once the instance exists; the second check
	 * inside the lock stops two threads from both constructing it.
	 */
	public static MemcachedCache getInstance() {
		if (theInstance == null) {
			synchronized (lock) {
				if (theInstance == null) {
					theInstance = new MemcachedCache();
				}
			}
		}

		return theInstance;
	}

	private void init() {
		this.connect();
	}

	private void connect() {
		try {
			this.databaseConfig = Broker.getInstance().getConfig().getJSONObject("database");
			try {
				this.localCacheSize = this.databaseConfig.getInt("cacheSize");
			} catch (Exception e) {
			}
			try {
				this.useLocalCache = this.databaseConfig.getBoolean("useKittyCache");
			} catch (Exception e) {
			}

			try {
				this.ttlInSeconds = this.databaseConfig.getInt("secondsToLive");
			} catch (Exception e) {
			}

			this.localCache = new LocalCache<String, Object>(localCacheSize);

			ConnectionFactoryBuilder cfb = new ConnectionFactoryBuilder();
			// Operations time out after 5 seconds, and a full operation queue blocks a caller for
			// at most 1 second.
			cfb.setOpTimeout(5000);
			cfb.setOpQueueMaxBlockTime(1000);

			List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
			servers.add(new InetSocketAddress(this.databaseConfig.getString("host"), this.databaseConfig.getInt("port")));
			this.conn = new MemcachedClient(cfb.build(), servers);
		} catch (IOException e) {
			logger.error("failed to connect to db: " + e.toString());

			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		} catch (Exception ex) {
			logger.error("----- CouchbaseManager Exception");
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}

		try {
			Thread.sleep(10000);
		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Example: exp 2,592,000 when the clock reads 1,000,000,000 s is sent as 1,002,592,000; exp
	 * 3600 is sent unchanged.
	 */
	public void set(String key, Object obj, int exp) {
		try {
			if (conn == null)
				return;
			// expirations of 30 days or more are sent as absolute unix time
			if (exp >= expiryMax)
				exp = (int) (exp + System.currentTimeMillis() / 1000);

			if (this.useLocalCache)
				this.localCache.put(key, obj, ttlInSeconds);

			this.conn.set(key, exp, obj);
		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}
	}


	/**
	 * On a local miss the memcached result is stored locally for ttlInSeconds, so later reads of
	 * that key skip the server.
	 */
	public Object get(String key) {
		try {
			if (conn == null)
				return null;

			Object o;

			if (this.useLocalCache) {
				o = localCache.get(key);
				if (o == null) {
					o = conn.get(key);
					localCache.put(key, o, ttlInSeconds);

				}
			} else
				o = conn.get(key);

			return o;
		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}
		return null;
	}

	public void flushLocalCache() {
		this.localCache.flush();
	}
}
