/* Stand-in of the valvadex agent (the host, not available here): a LinkedMap by text whose intern(key)
 * gives the value of key, made by create(key) the first time.
 */
package valvadex.util;

public class StringKeyLinkedMap<V> extends LinkedMap<String, V> {
	protected V create(String key) {
		return null;
	}

	public synchronized V intern(String key) {
		V value = get(key);
		if (value == null) {
			value = create(key);
			put(key, value);
		}
		return value;
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		super.setMax(max);
		return this;
	}
}
