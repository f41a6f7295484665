package fentemex;

/**
 * Mutable int, ordered by value so it can be a TreeMap key.
 */
class Int implements Comparable {
	int m_value;

	public Int(int value) {
		m_value = value;
	}

	public int get() {
		return m_value;
	}

	/**
	 * Changing an Int while it is a TreeMap key breaks that map's order.
	 */
	public void set(int value) {
		m_value = value;
	}

	/**
	 * Compares rather than subtracts, so extreme values cannot overflow.
	 */
	public int compareTo(Object o) {
		int v = ((Int)o).m_value;
		return m_value < v ? -1 : (m_value == v ? 0 : 1);
	}
}
