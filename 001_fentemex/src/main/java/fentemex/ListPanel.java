package fentemex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editable list of strings.
 */
class ListPanel extends JPanel {
	JList m_attributes = new JList(new DefaultListModel());
	JTextField m_txtNewAttr = new JTextField();

	class CommandListener {
		public AbstractButton createButton() {
			return new JButton();
		}
		public void action() {
		}
	}

	class AddNewItem extends CommandListener {
	}

	public ListPanel() {
		createAddButton();
	}

	CommandListener createAddButton() {
		return new AddNewItem();
	}

	public void fireActionPerformed(ActionEvent e) {
	}
}
