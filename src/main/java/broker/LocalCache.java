package broker;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process cache that MemcachedCache puts in front of memcached. Holds at most maxSize entries,
 * dropping the least recently used first; an entry is gone expiry seconds after its put. Null
 * values are stored like any other. Every member is synchronized, so threads can share it.
 */
public class LocalCache<K, V> implements Cache<K, V> {
	private final LinkedHashMap<K, Entry<V>> entries;

	public LocalCache(final int maxSize) {
		this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(K k, V v, int expiry) {
		entries.put(k, new Entry<V>(v, System.currentTimeMillis() + expiry * 1000L));
	}

	/** The entry under k, or null when there is none or it has expired (it is then dropped). */
	private Entry<V> live(K k) {
		Entry<V> e = entries.get(k);
		if (e != null && e.expiresAt <= System.currentTimeMillis()) {
			entries.remove(k);
			return null;
		}
		return e;
	}

	public synchronized V get(K k) {
		Entry<V> e = live(k);
		return e == null ? null : e.value;
	}

	public synchronized Map<K, V> getAll(Collection<K> keys) {
		Map<K, V> result = new HashMap<K, V>();
		for (K k : keys) {
			Entry<V> e = live(k);
			if (e != null)
				result.put(k, e.value);
		}
		return result;
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized boolean containsKey(K k) {
		return live(k) != null;
	}

	public synchronized V remove(K k) {
		Entry<V> e = entries.remove(k);
		return e == null ? null : e.value;
	}

	public synchronized int size() {
		return entries.size();
	}

	public void flush() {
		clear();
	}

	private static class Entry<V> {
		final V value;
		final long expiresAt;

		Entry(V value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}
}
