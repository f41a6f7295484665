/*
 * Shows a scrollable, vertical column of check boxes under a toolbar whose All and None buttons
 * select or clear every box. Each add call creates a box checked according to the current default
 * state and stacks it below the previous row with SpringLayout constraints. It also records the
 * box in a text-keyed map and resizes the inner panel. The query methods walk the panel's children
 * in row order, while getComponent looks boxes up through the map; clear empties both so they stay
 * in step.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;

class CheckBoxList extends JPanel implements ActionListener {

	JPanel m_pnl = new JPanel();
	JScrollPane m_scr = null;
	JToolBar m_tbr = new JToolBar();
	boolean m_default_state = false;

	JButton m_btnAll = new JButton("All");
	JButton m_btnNone = new JButton("None");

	/**
	 * Keyed by box text in sorted order; adding a second box with the same text replaces the map
	 * entry, though both boxes stay in the panel.
	 */
	Map m_map = new TreeMap();
	ArrayList m_events = new ArrayList();

	static class CheckBox extends JCheckBox {

		/**
		 * Stays null for boxes built from plain text.
		 */
		Object m_object = null;

		public CheckBox(String s) {
			super(s);
		}

		public CheckBox(Object o) {
			super(o.toString());
			m_object = o;
		}

		public Object getObject() {

			return m_object;
		};
	}

	public CheckBoxList() {
		setLayout(new BorderLayout());
		JScrollPane scr = new JScrollPane();
		add(scr, BorderLayout.CENTER);

		m_tbr.add(m_btnAll);
		m_tbr.add(m_btnNone);
		m_tbr.setFloatable(false);
		add(m_tbr, BorderLayout.NORTH);

		m_pnl.setLayout(new SpringLayout());
		scr.getViewport().add(m_pnl);

		setPreferredSize(new Dimension(100, 200));

		m_btnAll.setFont(m_btnAll.getFont().deriveFont(8.0f));
		m_btnNone.setFont(m_btnNone.getFont().deriveFont(8.0f));
		m_btnAll.addActionListener(this);
		m_btnNone.addActionListener(this);
		m_pnl.setBackground(Color.white);
	}

	/**
	 * Requires c to use SpringLayout. The new row is pinned 5 pixels inside both side edges and 5
	 * pixels below the last existing child, or below the container's top when it is empty; the
	 * lookup must happen before c.add, or the last child would be cmp itself.
	 */
	Component addRowComponent(Container c, Component cmp) {
		((SpringLayout) c.getLayout()).putConstraint(SpringLayout.EAST, cmp,
				-5, SpringLayout.EAST, c);
		((SpringLayout) c.getLayout()).putConstraint(SpringLayout.WEST, cmp, 5,
				SpringLayout.WEST, c);

		if (c.getComponentCount() > 0)
			((SpringLayout) c.getLayout()).putConstraint(SpringLayout.NORTH,
					cmp, 5, SpringLayout.SOUTH,
					c.getComponent(c.getComponentCount() - 1));
		else
			((SpringLayout) c.getLayout()).putConstraint(SpringLayout.NORTH,
					cmp, 5, SpringLayout.NORTH, c);

		c.add(cmp);
		return cmp;
	}

	public void setDefaultState(boolean b) {
		m_default_state = b;
	}

	public void selectAll() {
		for (int i = 0; i < m_pnl.getComponentCount(); i++) {
			Component c = m_pnl.getComponent(i);
			// Uses doClick rather than setSelected, so the box fires its action events as on a
			// user click; only boxes in the other state are clicked, so each toggle lands on the
			// wanted state.
			if (c instanceof CheckBox && !((CheckBox) c).isSelected()) {
				((CheckBox) c).doClick(0);
			}
		}
	}

	public void selectNone() {
		for (int i = 0; i < m_pnl.getComponentCount(); i++) {
			Component c = m_pnl.getComponent(i);
			if (c instanceof CheckBox && ((CheckBox) c).isSelected()) {
				((CheckBox) c).doClick(0);
			}
		}
	}

	public CheckBox add(String text) {
		CheckBox chk = new CheckBox(text);
		chk.setSelected(m_default_state);
		addRowComponent(m_pnl, chk);
		m_map.put(text, chk);
		chk.setBackground(Color.white);
		// Recomputed after every row so the scroll pane's view grows with the list.
		m_pnl.setPreferredSize(GEApp.recalcPreferredSize(m_pnl));
		
		return chk;
	}

	public CheckBox add(Object o) {
		CheckBox chk = new CheckBox(o);
		chk.setSelected(m_default_state);
		addRowComponent(m_pnl, chk);
		// The map key is o.toString(), the same text the box shows.
		m_map.put(o.toString(), chk);
		chk.setBackground(Color.white);
		m_pnl.setPreferredSize(GEApp.recalcPreferredSize(m_pnl));
		
		return chk;
	}

	ArrayList getItems() {
		ArrayList list = new ArrayList();
		// Returns texts in row order, not the map's sorted order.
		for (int i = 0; i < m_pnl.getComponentCount(); i++) {
			Component c = m_pnl.getComponent(i);
			if (c instanceof CheckBox) {
				list.add(((CheckBox) c).getText());
			}
		}
		return list;
	}

	ArrayList getVisibleItems() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_pnl.getComponentCount(); i++) {
			Component c = m_pnl.getComponent(i);
			if (c instanceof CheckBox && ((CheckBox) c).isSelected()) {
				list.add(((CheckBox) c).getText());
			}
		}
		return list;
	}

	ArrayList getSelectedItems() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_pnl.getComponentCount(); i++) {
			Component c = m_pnl.getComponent(i);
			if (c instanceof CheckBox && ((CheckBox) c).isSelected()) {
				list.add(((CheckBox) c).getText());
			}
		}
		return list;
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == m_btnAll) {
			selectAll();
		}
		;
		if (evt.getSource() == m_btnNone) {
			selectNone();
		}
		;
	}
	
	public void clear() {
		m_map.clear();
		m_pnl.removeAll();
		// Shrinks the panel's preferred size back for the now empty list.
		m_pnl.setPreferredSize(GEApp.recalcPreferredSize(m_pnl));
	}

	CheckBox getComponent(String text) {
		// Returns null when no box has this text; with duplicate texts, returns the most recently
		// added box.
		return (CheckBox) m_map.get(text);
	}
}
