package fentemex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Editable list of strings: the list, a vertical tool bar with add and remove buttons and an edit
 * box below, where Enter adds too. Listeners hear "ItemAdded" and "ItemRemoved".
 */
class ListPanel extends JPanel {

	JList m_attributes = new JList(new DefaultListModel());
	JTextField m_txtNewAttr = new JTextField();
	JToolBar m_toolbar = new JToolBar();
	JPanel m_pnlEdit = new JPanel();
	ArrayList m_listeners = new ArrayList();

	/**
	 * These are the IDs of the fired ActionEvents, not the standard ACTION_PERFORMED. Listeners
	 * can also tell them apart by the command string.
	 */
	public static final int ACTION_ITEM_ADDED   = 0;
	public static final int ACTION_ITEM_REMOVED = 1;

	/**
	 * CommandListener is responisble for pushing command button onto toolbar
	 * and implementing action to be performed
	 */
	class CommandListener implements MouseListener, ActionListener {
		/**
		 * Only a mouse listener is attached. The button acts on mouse release, not on keyboard
		 * activation.
		 */
		AbstractButton add(JToolBar tbr, AbstractButton btn) {
			tbr.add(btn);
			btn.addMouseListener(this);
			return btn;
		}

		AbstractButton add(JToolBar tbr) {
			return add(tbr, createButton());
		}

		public void mouseClicked(MouseEvent evt) {
		};

		public void mouseEntered(MouseEvent evt) {
		};

		public void mouseExited(MouseEvent evt) {
		};

		public void mousePressed(MouseEvent evt) {
		};

		/**
		 * Release, not click, triggers the action. That includes a release after the pointer
		 * moved within the button.
		 */
		public void mouseReleased(MouseEvent evt) {
			action();
		};

		public void actionPerformed(ActionEvent evt) {
			// Reached by Enter in the edit box, where an AddNewItem is an action listener.
			action();
		};

		public AbstractButton createButton() {
			return new JButton();
		}

		/**
		 * This function is overriden, describing what should happen, when button is pushed
		 */
		public void action() {
		};
	}

	/**
	 * Add new item (newItem()) to list window
	 */
	class AddNewItem extends CommandListener {
		/**
		 * An empty edit box adds an empty string.
		 */
		public void action() {
			((DefaultListModel) m_attributes.getModel()).addElement(newItem());
			// Selecting the text lets the next typing replace it.
			m_txtNewAttr.selectAll();

			// Fired after the item is in the model, so listeners already see it in getList.
			fireActionPerformed(new ActionEvent(this, ACTION_ITEM_ADDED,
					"ItemAdded"));
		}

		public AbstractButton createButton() {
			return new JButton(GEApp.loadIcon("list-add.png"));
		}
	}

	class RemoveSelectedItems extends CommandListener {
		public void action() {
			// removeElement drops the first equal entry. With duplicate strings, that may not
			// be the selected row.
			Object[] sel = m_attributes.getSelectedValues();

			for (int i = 0; i < sel.length; i++) {
				((DefaultListModel) m_attributes.getModel())
						.removeElement(sel[i]);
			}

			// Fired even when nothing was selected.
			fireActionPerformed(new ActionEvent(this, ACTION_ITEM_REMOVED,
					"ItemRemoved"));
		}

		public AbstractButton createButton() {
			return new JButton(GEApp.loadIcon("list-remove.png"));
		}
	}

	/**
	 * The add button comes from createAddButton, so subclasses can give it their own action.
	 * The AddNewItem action serves Enter in the text field.
	 */
	public ListPanel() {
		setLayout(new BorderLayout());
		m_attributes.setVisibleRowCount(5);

		// The add button goes first, so it sits above remove in the vertical tool bar.
		createAddButton().add(m_toolbar);
		new RemoveSelectedItems().add(m_toolbar);
		m_toolbar.setOrientation(JToolBar.VERTICAL);
		m_toolbar.setFloatable(false);

		JScrollPane scr = new JScrollPane();
		scr.getViewport().add(m_attributes);

		add(scr, BorderLayout.CENTER);
		m_pnlEdit.setLayout(new BorderLayout());
		m_pnlEdit.add(m_txtNewAttr, BorderLayout.SOUTH);
		add(m_pnlEdit, BorderLayout.SOUTH);
		add(m_toolbar, BorderLayout.WEST);

		m_txtNewAttr.addActionListener(new AddNewItem());
	}

	CommandListener createAddButton() {
		return new AddNewItem();
	}

	/**
	 * The item the add action puts in the list: the edit box text.
	 */
	String newItem() {
		return m_txtNewAttr.getText();
	}

	/**
	 * A listener already present, by equals, is not added twice. Listeners are called in the
	 * order added.
	 */
	public void addActionListener(ActionListener listener) {
		if(m_listeners.contains(listener))
			return;

		m_listeners.add(listener);
	};

	public void fireActionPerformed(ActionEvent srcevt) {
		// Re-sourced so listeners see the panel as the source. The ID and command are kept
		// from the inner event.
		ActionEvent evt = new ActionEvent(this, srcevt.getID(), srcevt.getActionCommand());
		// Listeners run in turn on the calling thread; one that throws stops those after it.
		for(int i=0;i<m_listeners.size();i++)
				((ActionListener)m_listeners.get(i)).actionPerformed(evt);
	};

	public Object[] getList() {
		// A new array; changing it leaves the list as it is.
		return ((DefaultListModel)m_attributes.getModel()).toArray();
	}

	/**
	 * Fires no ItemAdded, unlike the add action.
	 */
	public void add(String item) {
		((DefaultListModel) m_attributes.getModel()).addElement(item);
	}

	/**
	 * Fires no ItemRemoved.
	 */
	void clear() {
		((DefaultListModel) m_attributes.getModel()).clear();
	}
}
