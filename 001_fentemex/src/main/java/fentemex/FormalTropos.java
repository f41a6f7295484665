package fentemex;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * This class contains Formal Tropos specific GUI and misc. tools
 */
class FormalTropos {

	
	
	/**
	 * This class actually implements set of editable attributes for specified task. 
	 */
	
	static class AttributesPanel extends ListPanel {
		
		ActionListener m_listener = null;
		
		JComboBox m_cmbPropCat = new JComboBox();
		JComboBox m_cmbEvtCat = new JComboBox();
		
		public AttributesPanel() {
			super();
			init(null);
		}

		public AttributesPanel(ActionListener listener) {
			super();
			init(listener);
		}

		/**
		 * The list, tool bar and edit box come from ListPanel; the two category boxes go
		 * beside the edit box.
		 */
		protected void init(ActionListener listener) {
			notify(listener);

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
			
			m_pnlEdit.add(m_cmbPropCat, BorderLayout.WEST);
			m_pnlEdit.add(m_cmbEvtCat, BorderLayout.EAST);
		};
		
		/**
		 * The item is built from the two category boxes and the edit box, joined with single
		 * spaces. With an empty property category it starts with a space: " trigger x".
		 */
		String newItem() {
			return m_cmbPropCat.getSelectedItem()
					+ " "
					+ m_cmbEvtCat.getSelectedItem()
					+ " "
					+ m_txtNewAttr.getText();
		}
		
		/**
		 * The listener hears the item events in place of the one set before.
		 */
		public void notify(ActionListener listener) {
			m_listeners.remove(m_listener);
			m_listener = listener;
			if (listener != null)
				addActionListener(listener);
		};
		
		public JComboBox getEventCategoriesBox() {
			return m_cmbEvtCat;
		}

	};
	
}
