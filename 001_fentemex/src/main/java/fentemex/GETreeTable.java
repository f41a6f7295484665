package fentemex;

import javax.swing.JTable;
import javax.swing.JTree;

/**
 * Table whose first column is a tree.
 */
class GETreeTable extends JTable {
	JTree m_tree;

	public GETreeTable(TreeTableModel model) {
		m_tree = new JTree(model);
		setModel(new TreeTableModelAdapter(model, m_tree));
	}
}
