/*
 * Pairs a display string, returned by toString, with an integer value.
 */
package fentemex;

class ComboBoxItem {

	int _val = 0;
	String _s = new String();

	ComboBoxItem(String s) {
		_s = s;
	}

	ComboBoxItem(String s, int v) {
		_s = s;
		_val = v;
	}

	public String toString() {
		return _s;
	}

	public int toInt() {
		return _val;
	}
};
