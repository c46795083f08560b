/*
 * Generic key-value cache contract: puts carry a per-entry expiry, with single and bulk lookup,
 * removal, membership test, clear and size.
 */
package broker;

import java.util.Collection;
import java.util.Map;

public interface Cache<K, V> {
	public void put(K k, V v, int expiry);

	public V get(K k);

	public Map<K, V> getAll(Collection<K> keys);

	public void clear();

	public boolean containsKey(K k);

	public V remove(K k);
	public int size();
}
