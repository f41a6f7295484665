package fentemex;

/**
 * One of the models a node can belong to; count is the number of filters created.
 */
class ModelFilter {
	static int count = 0;
	String m_name;

	public ModelFilter(String name) {
		m_name = name;
		// Counts constructions; nothing here ever lowers it.
		count++;
	}

	public String getName() {
		return m_name;
	}
}
