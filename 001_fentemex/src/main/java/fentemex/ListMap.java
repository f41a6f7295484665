package fentemex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map that also keeps its values in the order they were put.
 */
class ListMap {
	HashMap m_map = new HashMap();
	ArrayList m_list = new ArrayList();

	public void put(String key, Object value) {
		Object old = m_map.put(key, value);
		// A replaced value keeps its list slot. indexOf finds the first equal value, which may
		// belong to another key.
		if (old != null) m_list.set(m_list.indexOf(old), value); else m_list.add(value);
	}

	public Object get(String key) {
		return m_map.get(key);
	}

	public Object get(int index) {
		return m_list.get(index);
	}

	public int size() {
		return m_list.size();
	}
}
