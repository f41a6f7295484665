package fentemex;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows the visible rows of a tree as the rows of a table; the columns come from the
 * TreeTableModel. Expanding or collapsing a node renews the table.
 */
class TreeTableModelAdapter extends AbstractTableModel implements TreeExpansionListener {
	TreeTableModel m_model;
	JTree m_tree;

	public TreeTableModelAdapter(TreeTableModel model, JTree tree) {
		m_model = model;
		m_tree = tree;
		tree.addTreeExpansionListener(this);
	}

	public TreePath getPathForRow(int row) { return m_tree.getPathForRow(row); }

	/**
	 * The tags from below the root down to the row, e.g. "DATALOG/DLV/EXECUTABLE".
	 */
	public String getXmlPathForRow(int row) {
		TreePath tp = getPathForRow(row);
		StringBuffer sb = new StringBuffer();
		// Starts at 1 to leave the root out, and each step prints through toString. The root row
		// itself gives an empty string.
		for (int i = 1; i < tp.getPathCount(); i++) {
			if (i > 1) sb.append('/');
			sb.append(tp.getPathComponent(i));
		}
		return sb.toString();
	}

	/**
	 * Table row numbers are the tree's visible row numbers.
	 */
	Object nodeForRow(int row) { return getPathForRow(row).getLastPathComponent(); }

	public int getRowCount() { return m_tree.getRowCount(); }
	public int getColumnCount() { return m_model.getColumnCount(); }
	public String getColumnName(int column) { return m_model.getColumnName(column); }
	public Class getColumnClass(int column) { return m_model.getColumnClass(column); }
	public Object getValueAt(int row, int column) { return m_model.getValueAt(nodeForRow(row), column); }
	public boolean isCellEditable(int row, int column) { return m_model.isCellEditable(nodeForRow(row), column); }
	public void setValueAt(Object value, int row, int column) { m_model.setValueAt(value, nodeForRow(row), column); }

	/**
	 * Expanding or collapsing changes the row count and which node each row shows, so every row is
	 * renewed.
	 */
	public void treeExpanded(TreeExpansionEvent e) { fireTableDataChanged(); }
	public void treeCollapsed(TreeExpansionEvent e) { fireTableDataChanged(); }
}
