package fentemex;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Tree part of a TreeTableModel around a root object; subclasses supply the children and the
 * columns.
 */
abstract class AbstractTreeTableModel implements TreeTableModel {
	protected Object m_root;

	public AbstractTreeTableModel(Object root) {
		m_root = root;
	}

	public Object getRoot() { return m_root; }
	/**
	 * A node counts as a leaf exactly when getChildCount gives 0, so that call runs for every leaf
	 * test.
	 */
	public boolean isLeaf(Object node) { return getChildCount(node) == 0; }
	public void valueForPathChanged(TreePath path, Object value) { }

	/**
	 * Compares with equals, so children created anew on each getChild are not found.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		// getChildCount is called again on each pass; a parent with no children, or no equal
		// child, gives -1.
		for (int i = 0; i < getChildCount(parent); i++)
			if (getChild(parent, i).equals(child))
				return i;
		return -1;
	}

	/**
	 * The model fires no events, so it keeps no listeners.
	 */
	public void addTreeModelListener(TreeModelListener l) { }
	public void removeTreeModelListener(TreeModelListener l) { }
}
