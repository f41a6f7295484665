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
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * This class contains Formal Tropos specific GUI and misc. tools
 */
class FormalTropos {

	
	
	/**
	 * This class actually implements set of editable attributes for specified task. 
	 */
	
	static class AttributesPanel extends JPanel {
		
		JList m_attributes = new JList(new DefaultListModel());
		JTextField m_txtNewAttr = new JTextField();
		JToolBar m_toolbar = new JToolBar();
		ActionListener m_listener = null;
		ArrayList m_listeners = new ArrayList();
		
		JComboBox m_cmbPropCat = new JComboBox();
		JComboBox m_cmbEvtCat = new JComboBox();
		
		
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
		 * Add new item to list window. Item is built from the two category
		 * boxes and the edit box
		 */
		class AddNewItem extends CommandListener {
			/**
			 * The item is joined with single spaces. With an empty property category it starts
			 * with a space: " trigger x".
			 */
			public void action() {
				((DefaultListModel) m_attributes.getModel())
						.addElement(m_cmbPropCat.getSelectedItem()
								+ " "
								+ m_cmbEvtCat.getSelectedItem()
								+ " "
								+ m_txtNewAttr.getText());
				// Selecting the text lets the next typing replace it.
				m_txtNewAttr.selectAll();

				fireActionPerformed(new ActionEvent(this, ACTION_ITEM_ADDED,
						"ItemAdded"));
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
		}
		
		public AttributesPanel() {
			super();
			init(null);
		}

		public AttributesPanel(ActionListener listener) {
			super();
			init(listener);
		}

		/**
		 * The same AddNewItem action serves the add button and Enter in the text field.
		 */
		protected void init(ActionListener listener) {
			m_listener = listener;
			setLayout(new BorderLayout());

			/* structure of an item string is as follows:
			 * <property category> <event category> <text>
			 */
			
			m_cmbPropCat.addItem("");
			m_cmbPropCat.addItem("constraint");
			m_cmbPropCat.addItem("assertion");
			m_cmbPropCat.addItem("possibility");
			
			m_cmbEvtCat.addItem("trigger");
			m_cmbEvtCat.addItem("condition");
			m_cmbEvtCat.addItem("definition");
			
			m_attributes.setVisibleRowCount(5);

			new AddNewItem().add(m_toolbar, new JButton(GEApp.loadIcon(
					"list-add.png")));
			new RemoveSelectedItems().add(m_toolbar, new JButton(GEApp
					.loadIcon("list-remove.png")));
			m_toolbar.setOrientation(JToolBar.VERTICAL);
			m_toolbar.setFloatable(false);
			
			JScrollPane scr = new JScrollPane();
			scr.getViewport().add(m_attributes);
			
			add(scr, BorderLayout.CENTER);
			JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			p.add(m_txtNewAttr, BorderLayout.SOUTH);
			p.add(m_cmbPropCat, BorderLayout.WEST);
			p.add(m_cmbEvtCat, BorderLayout.EAST);
			add(p, BorderLayout.SOUTH);
			add(m_toolbar, BorderLayout.WEST);
			
			m_txtNewAttr.addActionListener(new AddNewItem());
		};
		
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
			for(int i=0;i<m_listeners.size();i++)
					((ActionListener)m_listeners.get(i)).actionPerformed(evt);
		};
		
		public void notify(ActionListener listener) {
			m_listener = listener;
		};
		
		public Object[] getSelectedList() {
			return m_attributes.getSelectedValues();
		}

		public Object[] getList() {
			return ((DefaultListModel)m_attributes.getModel()).toArray();
		}		

		public void add(String item) {
			((DefaultListModel) m_attributes.getModel()).addElement(item);
		}
		
		public void clear() {
			((DefaultListModel) m_attributes.getModel()).clear();
		}

		public JComboBox getEventCategoriesBox() {
			return m_cmbEvtCat;
		}

	};
	
}
