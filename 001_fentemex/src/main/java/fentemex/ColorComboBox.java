/*
 * Combo box of named colors, each stored as a ComboBoxItem holding the color's packed RGB integer
 * and drawn by a renderer that paints the name on that color.
 */
package fentemex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

class ColorComboBox extends JComboBox {

	static class ColorRenderer extends JLabel implements ListCellRenderer {

		public ColorRenderer() {
			super();
			setOpaque(true);
		}

		// Shows the item's name on a background of the item's color.
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// The combo box renders with a null value when nothing is selected.
			if (value == null)
				return this;

			ComboBoxItem item = (ComboBoxItem) value;

			setText(value.toString());
			setBackground(new Color(item.toInt()));
			setForeground(Color.BLACK);

			Border selection_border = BorderFactory
					.createLineBorder(Color.BLACK);
			setBorder(isSelected ? selection_border : null);
			return this;
		}
	}

	public ColorComboBox() {
		setRenderer(new ColorRenderer());
	}

	public void addColor(String name, Color c, boolean sel) {
		// getRGB keeps alpha, but new Color(int) reads it back as opaque.
		ComboBoxItem item = new ComboBoxItem(name, c.getRGB());
		addItem(item);
		if (sel)
			setSelectedItem(item);
	}

	public void addColor(String name, Color c) {
		addColor(name, c, false);
	}

	public Color getSelectedColor() {
		// Requires a selected item; with none, the cast value is null and toInt throws
		// NullPointerException.
		return new Color(((ComboBoxItem) getSelectedItem()).toInt());
	}
};
