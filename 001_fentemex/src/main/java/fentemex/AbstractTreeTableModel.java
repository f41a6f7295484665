package fentemex;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Tree part of a TreeTableModel around a root object.
 */
abstract class AbstractTreeTableModel implements TreeTableModel {
	protected Object m_root;

	public AbstractTreeTableModel(Object root) {
		m_root = root;
	}

	public Object getRoot() { return m_root; }
	public boolean isLeaf(Object node) { return getChildCount(node) == 0; }
	public void valueForPathChanged(TreePath path, Object value) { }
	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) if (getChild(parent, i).equals(child)) return i;
		return -1;
	}
	public void addTreeModelListener(TreeModelListener l) { }
	public void removeTreeModelListener(TreeModelListener l) { }
}
