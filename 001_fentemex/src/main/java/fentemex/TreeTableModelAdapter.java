package fentemex;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows the rows of a tree as the rows of a table.
 */
class TreeTableModelAdapter extends AbstractTableModel {
	TreeTableModel m_model;
	JTree m_tree;

	public TreeTableModelAdapter(TreeTableModel model, JTree tree) {
		m_model = model;
		m_tree = tree;
	}

	public TreePath getPathForRow(int row) { return m_tree.getPathForRow(row); }
	public String getXmlPathForRow(int row) { return ""; }
	public int getRowCount() { return m_tree.getRowCount(); }
	public int getColumnCount() { return m_model.getColumnCount(); }
	public Object getValueAt(int row, int column) { return m_model.getValueAt(getPathForRow(row).getLastPathComponent(), column); }
}
