/*
 * Combo box listing the AND and OR operator values from GEService, with AND selected at start.
 */
package fentemex;

import javax.swing.JComboBox;

class GEOpComboBox extends JComboBox {
	public GEOpComboBox() {
		addComboBoxItem("AND", GEService.opAND, true);
		addComboBoxItem("OR", GEService.opOR, false);
	}
	void addComboBoxItem(String text, int val, boolean sel) {
		ComboBoxItem c = new ComboBoxItem(text, val);
		addItem(c);
		if (sel) setSelectedItem(c);
	}
}
