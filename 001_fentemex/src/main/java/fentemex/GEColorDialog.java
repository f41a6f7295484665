package fentemex;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Modal colour chooser; getColor gives the initial colour unless another was chosen.
 */
class GEColorDialog extends JDialog {
	Color m_color;

	public GEColorDialog(Frame owner, Color initial) {
		super(owner, true);
		m_color = initial;
	}

	public Color getColor() {
		return m_color;
	}
}
