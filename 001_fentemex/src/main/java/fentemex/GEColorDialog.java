/*
 * Shows a color chooser in a modal dialog and reports the outcome through getColor. The caller
 * builds it, makes it visible, which blocks until a button disposes it, and then reads getColor.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal color chooser; getColor gives the initial color unless another was chosen with Ok.
 */
class GEColorDialog extends JDialog implements ActionListener {
	Color m_color;
	JColorChooser m_chooser;
	JButton btnOk = new JButton("Ok");
	JButton btnCancel = new JButton("Cancel");

	public GEColorDialog(Frame owner, Color initial) {
		// The true flag makes the dialog modal, so setVisible(true) does not return until dispose
		// runs.
		super(owner, "Choose a color", true);
		m_color = initial;
		m_chooser = new JColorChooser(initial);
		JPanel pnlBottom = new JPanel();
		pnlBottom.add(btnOk);
		pnlBottom.add(btnCancel);
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		getContentPane().add(m_chooser, BorderLayout.CENTER);
		getContentPane().add(pnlBottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		// Only Ok copies the chooser's color. Cancel and the window's close box both leave m_color
		// at the initial value.
		if (e.getSource() == btnOk) m_color = m_chooser.getColor();
		dispose();
	}

	public Color getColor() {
		return m_color;
	}
}
