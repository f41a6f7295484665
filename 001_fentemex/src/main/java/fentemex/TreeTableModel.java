package fentemex;

import javax.swing.tree.TreeModel;

/**
 * Tree model that also supplies table columns, each node being one row.
 */
interface TreeTableModel extends TreeModel {
  // Returns number of columns in table
  int getColumnCount();
  // Returns name of column by index
  String getColumnName( int column);
  // Returns class of column by index
  Class getColumnClass( int column);
  // Returns object value in cell
  Object getValueAt( Object node, int column);
  // Marks cell as editable/not editable
  boolean isCellEditable( Object node, int column);
  // Set value of cell
  void setValueAt( Object value, Object node, int column);
}
