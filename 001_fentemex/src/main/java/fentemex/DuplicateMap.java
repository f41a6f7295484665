package fentemex;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keys in sorted order, each with any number of values in the order they were added.
 */
class DuplicateMap {
	TreeMap m_map = new TreeMap();

	public void put(String key, Object value) {
		ArrayList values = (ArrayList)m_map.get(key);
		// A key's list is made only when its first value arrives, so every key in keySet has at
		// least one value.
		if (values == null) m_map.put(key, values = new ArrayList());
		values.add(value);
	}

	/**
	 * Same as put: an existing key keeps its earlier values and the new one is added after them.
	 */
	public void add(String key, Object value) {
		put(key, value);
	}

	public int count(String key) {
		ArrayList values = (ArrayList)m_map.get(key);
		return values == null ? 0 : values.size();
	}

	/**
	 * Returns the n-th value of key, or null past the last one.
	 */
	public Object get(String key, int n) {
		return n < count(key) ? ((ArrayList)m_map.get(key)).get(n) : null;
	}

	public Object get(String key) {
		return get(key, 0);
	}

	public Set keySet() {
		return m_map.keySet();
	}
}
