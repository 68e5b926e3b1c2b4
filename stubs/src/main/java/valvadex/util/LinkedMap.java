/* Stand-in of the valvadex agent (the host, not available here): a map in insertion order that drops its
 * oldest entries past the size that setMax gives (0: no bound).
 */
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private int max;

	public LinkedMap() {
	}

	public LinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V get(Object key) {
		return super.get(key);
	}

	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	public synchronized void clear() {
		super.clear();
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return max > 0 && size() > max;
	}
}
