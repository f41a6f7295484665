package fentemex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Table whose first column (class TreeTableModel) is a tree: each visible tree node is one row.
 * The tree draws that column; clicks on it go to the tree, which expands and collapses, and it
 * is never edited as text.
 */
class GETreeTable extends JTable {
	TreeCellRenderer m_tree;

	/**
	 * The tree, one row of it at a time, as the renderer of the tree column.
	 */
	class TreeCellRenderer extends JTree implements TableCellRenderer {
		int m_row;

		TreeCellRenderer(TreeTableModel model) {
			super(model);
		}

		/**
		 * As tall as the table, so tree rows lie where table rows do.
		 */
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, GETreeTable.this.getHeight());
		}

		public void paint(Graphics g) {
			// The tree is as tall as the table, so shifting it up by row times row height puts
			// this row's node at the top of the cell. For example, row 3 at height 20 paints from
			// y = -60.
			g.translate(0, -m_row * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Saved for paint, which draws this same cell right after the table asks for the
			// component.
			m_row = row;
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return this;
		}
	}

	/**
	 * Passes mouse events to the tree and answers that the cell is not editable.
	 */
	class TreeCellEditor extends AbstractCellEditor implements TableCellEditor {
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			return m_tree;
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent)e;
				// Left edge of the clicked column. Subtracting it moves x into tree coordinates,
				// and y needs no change because the tree spans the whole table.
				int x = getCellRect(0, columnAtPoint(me.getPoint()), true).x;
				m_tree.dispatchEvent(new MouseEvent(m_tree, me.getID(), me.getWhen(), me.getModifiers(), me.getX() - x, me.getY(), me.getClickCount(), me.isPopupTrigger()));
			}
			return false;
		}
	}

	class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			m_tree.setSelectionRow(getSelectedRow());
		}
	}

	/**
	 * Starts from an empty table and then sets the adapter, so no cell is drawn or edited before
	 * a subclass has made its own editors.
	 */
	public GETreeTable(TreeTableModel model) {
		m_tree = new TreeCellRenderer(model);
		m_tree.setShowsRootHandles(true);
		m_tree.setRootVisible(true);
		setModel(new TreeTableModelAdapter(model, m_tree));
		setDefaultRenderer(TreeTableModel.class, m_tree);
		setDefaultEditor(TreeTableModel.class, new TreeCellEditor());
		setRowHeight(20);
		getSelectionModel().addListSelectionListener(new SelectionListener());
		// The tree's selection colours follow the table's, so a selected row looks alike in every
		// column.
		DefaultTreeCellRenderer r = (DefaultTreeCellRenderer)m_tree.getCellRenderer();
		r.setBackgroundSelectionColor(getSelectionBackground());
		r.setTextSelectionColor(getSelectionForeground());
		r.setBorderSelectionColor(null);
	}

	/**
	 * Tree and table rows keep one height.
	 */
	public void setRowHeight(int h) {
		super.setRowHeight(h);
		// m_tree is null until the constructor assigns it, so a call made while the JTable
		// constructor runs must not reach it.
		if (m_tree != null) m_tree.setRowHeight(h);
	}
}
