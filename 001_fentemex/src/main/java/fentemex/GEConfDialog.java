/*
 * A modal dialog for editing the application configuration as a two-column tree table of XML tags
 * and values. The constructor runs jbInit, which calls init and then getComponent on each
 * GEConfDialogPanel and adds the result as a tab. The single tree panel loads the XML from
 * GEApp.getConf() into a ConfTableModel. ConfTreeTable picks each row's value editor and renderer
 * from that node's "editor" attribute. Ok calls every panel's ok, which writes the edited XML back
 * and refreshes the static default node colours; Cancel or closing the window only disposes the
 * dialog.
 */
package fentemex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class GEConfDialog 
	extends JDialog 
	implements ActionListener
{
	/**
	 * Wraps an XmlNode as a tree-model node; toString returns the tag, so the tree column shows
	 * tag names. ConfTableModel makes a new wrapper on every getChild call.
	 */
	static class XmlNodeTag 
	{
		XmlNode node;

		public XmlNodeTag(XmlNode nd)
		{
			node = nd;
		}

		public String toString()
		{
			return node.getTag();
		}
	}



	/**
	 * Edits a path as a text field plus a "..." button; releasing the button opens a file or
	 * directory chooser. Either picking a path or losing focus ends editing.
	 */
	static class FileCellEditor extends AbstractCellEditor implements TableCellEditor , MouseListener,FocusListener
	{
		JPanel     m_pnl;
		JTextField m_text;
		JButton    m_button;

		public static final int SELECT_FILES = 0;
		public static final int SELECT_DIRS  = 1;
		/**
		 * ConfTreeTable shares one instance of this editor across rows and sets this mode before
		 * every return, so a "$file" row and a "$dir" row each get the right chooser.
		 */
		int selection_mode = SELECT_FILES;

		public FileCellEditor()
		{
			m_pnl         = new JPanel ();
			m_text        = new JTextField();
			m_button      = new JButton("...");
			m_pnl.setLayout(new BorderLayout());
			m_pnl.add(m_text,BorderLayout.CENTER);
			m_pnl.add(m_button,BorderLayout.EAST);
			m_button.addMouseListener(this);
			m_text.addFocusListener(this);
		}

		public void setFileSelectionMode(int sm)
		{
			selection_mode = sm;
		}

		public Component getTableCellEditorComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			int r, 
			int c )
		{
			// The cell value must be non-null, since its toString is taken directly.
			m_text.setText(value.toString());
			return m_pnl;
		}

		public Object getCellEditorValue()
		{
			return m_text.getText();
		}

		public void mousePressed(MouseEvent evt)
		{
		}
		public void mouseReleased(MouseEvent evt)
		{
			try
			{
				// A cancelled chooser or an unresolvable path throws inside this try; the empty
				// catch then leaves the text as it was, and editing ends with it.
				if (selection_mode == SELECT_FILES)
				m_text.setText(GE.showFileChooseDialog("Select file...",new File(m_text.getText())).getCanonicalPath());
				else
				m_text.setText(GE.showDirChooseDialog("Select Directory...",new File(m_text.getText())).getCanonicalPath());
			}
			catch (Exception ex)
			{
			}
			stopCellEditing();
		}
		public void mouseClicked(MouseEvent evt)
		{
		}
		public void mouseEntered(MouseEvent evt)
		{
		}
		public void mouseExited(MouseEvent evt)
		{
		}
		public void focusGained(FocusEvent evt)
		{
		}

		public void focusLost(FocusEvent evt)
		{
			// Moving focus from the text to the "..." button must not end editing, or the editor
			// would close before the chooser opens on mouse release.
			if (evt.getSource() == m_text && evt.getOppositeComponent() != m_button)
			stopCellEditing();
		}
	}


	/**
	 * Edits a colour that the model stores as the decimal text of Color.getRGB(). Picking from the
	 * combo ends editing at once; the "..." button opens a GEColorDialog seeded with the current
	 * colour.
	 */
	static class ColorCellEditor extends AbstractCellEditor implements TableCellEditor,ActionListener,MouseListener
	{
		JPanel          m_pnl;
		GE.ColorComboBox m_colorbox;
		JButton          m_button;

		public ColorCellEditor()
		{
			m_pnl = new JPanel();
			m_colorbox = new GE.ColorComboBox();
			m_button = new JButton("...");

			m_colorbox.addColor(Color.black);
			m_colorbox.addColor(Color.white);
			m_colorbox.addColor(Color.blue);
			m_colorbox.addColor(Color.cyan);
			m_colorbox.addColor(Color.darkGray);
			m_colorbox.addColor(Color.gray);
			m_colorbox.addColor(Color.green);
			m_colorbox.addColor(Color.lightGray);
			m_colorbox.addColor(Color.magenta);
			m_colorbox.addColor(Color.orange);
			m_colorbox.addColor(Color.pink);
			m_colorbox.addColor(Color.red);

			m_colorbox.addColor(new Color(0xffffcc));
			m_colorbox.addColor(new Color(0x800000));
			m_colorbox.addColor(new Color(0xeeeeee));


			m_pnl.setLayout(new BorderLayout());
			m_pnl.add(m_colorbox,BorderLayout.CENTER);
			m_pnl.add(m_button,BorderLayout.EAST);
			m_colorbox.addActionListener(this);
			m_button.addMouseListener(this);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (evt.getSource() == m_colorbox)
			stopCellEditing();
		}

		public void mouseClicked(MouseEvent evt)
		{
		}
		public void mousePressed(MouseEvent evt)
		{
		}
		public void mouseReleased(MouseEvent evt)
		{
			// The dialog's colour is read as soon as show() returns and is selected in the combo;
			// editing is not stopped here.
			GEColorDialog dlg = new GEColorDialog(GEApp.getFrame(),m_colorbox.getSelectedColor());
			dlg.show();
			m_colorbox.selectColor(dlg.getColor().getRGB());
		}
		public void mouseEntered(MouseEvent evt)
		{
		}
		public void mouseExited(MouseEvent evt)
		{
		}


		public Component getTableCellEditorComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			int r, 
			int c 
			)
		{
			// The value is parsed as a decimal int, for example "-16777216" for opaque black,
			// whose ARGB is 0xFF000000. Text that is not an integer makes Integer.valueOf throw
			// NumberFormatException.
			m_colorbox.selectColor(Integer.valueOf(value.toString()).intValue());
			return m_pnl;
		}

		public Object getCellEditorValue()
		{
			// getRGB includes the alpha byte, so an opaque colour yields a negative number; white,
			// for example, becomes "-1".
			return String.valueOf(m_colorbox.getSelectedColor().getRGB());
		}

	}

	/**
	 * Item index 0 is true and index 1 is false; any selection ends editing immediately.
	 */
	static class BoolCellEditor extends AbstractCellEditor implements TableCellEditor,ActionListener
	{
		JComboBox m_boolbox;

		public BoolCellEditor()
		{
			m_boolbox = new JComboBox();
			m_boolbox.addItem(new Boolean(true));
			m_boolbox.addItem(new Boolean(false));
			m_boolbox.addActionListener(this);
		}

		public Component getTableCellEditorComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			int r, 
			int c 
			)
		{
			// Boolean.valueOf(String) is true only for "true" in any letter case, so every other
			// stored text opens the editor on false.
			m_boolbox.setSelectedItem(Boolean.valueOf(value.toString()));
			return m_boolbox;
		}

		public Object getCellEditorValue()
		{
			// The Boolean reaches ConfTableModel.setValueAt, which stores it as the text "true" or
			// "false".
			return new Boolean(m_boolbox.getSelectedIndex() == 0);
		}

		public void actionPerformed(ActionEvent evt)
		{
			stopCellEditing();
		}


	}

	/**
	 * Paints a colour cell as a solid background with no text; setOpaque(true) is required for a
	 * JLabel to paint its background.
	 */
	static class ColorCellRenderer extends JLabel implements TableCellRenderer
	{
		Color m_color = null;

		public ColorCellRenderer()
		{
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column)
		{
			// The value is parsed like in ColorCellEditor, so it must be the decimal text of an
			// RGB int.
			setBackground(new Color(Integer.valueOf(value.toString()).intValue()));
			return this;
		}
	}



	/**
	 * Chooses the value column's editor and renderer per row from the row node's "editor"
	 * attribute. The three editors are created once and shared by every row.
	 */
	static class ConfTreeTable extends GETreeTable
	{
		ColorCellEditor m_cce;
		FileCellEditor  m_fce;
		BoolCellEditor  m_bce;

		public ConfTreeTable(TreeTableModel treeTableModel)
		{
			super(treeTableModel);
			m_cce = new ColorCellEditor();
			m_fce = new FileCellEditor();
			m_bce = new BoolCellEditor();
		}
		/**
		 * Column 0 is the tree column and keeps the default editor. For the value column,
		 * "$color-picker" and "$color" both map to the colour editor, "$file" and "$dir" to the
		 * file editor in its two modes, and "$bool" to the boolean editor; any other value falls
		 * back to the default editor.
		 */
		public TableCellEditor getCellEditor(int row,int column)
		{
			if (column == 0)
			return super.getCellEditor(row, column);

			TreeTableModelAdapter tm = (TreeTableModelAdapter)getModel();
			tm.getXmlPathForRow(row);
			TreePath tp = tm.getPathForRow(row);
			// The last element of the row's path is the row's own node, an XmlNodeTag, because
			// ConfTableModel wraps every node that way.
			XmlNodeTag nt = (XmlNodeTag)tp.getPathComponent(tp.getPathCount()-1);
			if (nt.node.getAttr("editor").compareTo("$color-picker") == 0)
			return m_cce;
			else
			if (nt.node.getAttr("editor").compareTo("$color") == 0)
			return m_cce;
			else
			if (nt.node.getAttr("editor").compareTo("$file") == 0)
			{
				m_fce.setFileSelectionMode(FileCellEditor.SELECT_FILES);
				return m_fce;
			}
			else
			if (nt.node.getAttr("editor").compareTo("$dir") == 0)
			{
				m_fce.setFileSelectionMode(FileCellEditor.SELECT_DIRS);
				return m_fce;
			}
			else
			if (nt.node.getAttr("editor").compareTo("$bool") == 0)
			return m_bce;
			else
			return super.getCellEditor(row, column);
		}

		/**
		 * Only the two colour editor kinds get a special renderer; a new ColorCellRenderer is
		 * created on each call.
		 */
		public TableCellRenderer getCellRenderer(int row,int column)
		{
			if (column == 0)
			return super.getCellRenderer(row, column);


			TreeTableModelAdapter tm = (TreeTableModelAdapter)getModel();
			tm.getXmlPathForRow(row);
			TreePath tp = tm.getPathForRow(row);
			XmlNodeTag nt = (XmlNodeTag)tp.getPathComponent(tp.getPathCount()-1);
			if (nt.node.getAttr("editor").compareTo("$color-picker") == 0)
			return new ColorCellRenderer();
			else
			if (nt.node.getAttr("editor").compareTo("$color") == 0)
			return new ColorCellRenderer();
			else
			return super.getCellRenderer(row, column);

		}
	}



	/**
	 * Holds the tree table inside a scroll pane; load builds the table from a configuration
	 * object. getXml returns the XmlNode that the table edits.
	 */
	static class ConfTreePanel extends JPanel
	{
		GETreeTable m_tree;
		JScrollPane m_scroll;
		XmlNode     m_xml;

		public ConfTreePanel()
		{
			m_tree = null;
			m_scroll = new JScrollPane();
			m_xml = null;


			setLayout(new BorderLayout());

			m_scroll.setBackground(Color.WHITE);
			m_scroll.getViewport().setBackground(Color.WHITE);
			setBackground(Color.WHITE);
			add(m_scroll,BorderLayout.CENTER);
		}

		public void load(GEConf conf)
		{
			// m_xml is the node the table edits and the one that getXml later hands back to
			// GEConfDialogTree.ok.
			m_xml = new XmlNode(conf.xml(),true);
			DefaultMutableTreeNode root = createNode(m_xml);
			addChilds(conf.xml(),root);
			// Clearing the viewport first lets a second load replace the earlier table.
			m_scroll.getViewport().removeAll();
			m_tree = new ConfTreeTable(new ConfTableModel(m_xml));
			m_scroll.getViewport().add(m_tree);
		}

		/**
		 * Adds a child tree node for each XML child, depth first, labelled with the tag followed
		 * by its formatted attribute string.
		 */
		void addChilds(XmlNode node,DefaultMutableTreeNode tree)
		{
			XmlNodeList list = node.getChilds();
			for (int i = 0; i < list.size();i++)
			{
				DefaultMutableTreeNode item = createNode(list.node(i));
				tree.add(item);
				addChilds(list.node(i),item);
			}
		}

		DefaultMutableTreeNode createNode(XmlNode nd)
		{
			return new DefaultMutableTreeNode(nd.getTag()+nd.formatAttrString());
		}

		XmlNode getXml()
		{
			return m_xml;
		}
	}

	/**
	 * The one tab of the dialog. getComponent builds and loads a new ConfTreePanel on every call,
	 * and ok relies on it having been called first; otherwise m_tree_panel is still null.
	 */
	static class GEConfDialogTree extends JPanel implements GEConfDialogPanel 
	{	
		ConfTreePanel m_tree_panel;
		private final GEConfDialog dialog;

		public GEConfDialogTree(GEConfDialog dialog)
		{
			this.dialog = dialog;
			m_tree_panel = null;
			setBackground(Color.WHITE);
		}

		public String getLabel()
		{
			return "Configuration file";
		}

		public JPanel getComponent()
		{
			m_tree_panel = new ConfTreePanel();
			m_tree_panel.load(GEApp.getConf());
			return m_tree_panel;
		}

		public void init()
		{
		}

		public void ok()
		{
			// The edited XML is stored in the configuration before the colour shortcuts are read,
			// so the colours below come from the new values.
			GEApp.getConf().setXml(m_tree_panel.getXml());
			
			// update color scheme
			GENode.defForeColor.setColor(GEApp.getConf().shortcuts.defaultForeColor());
			GENode.defFillColor.setColor(GEApp.getConf().shortcuts.defaultFillColor());
			GEActor.Node.predefinedFillColor.setColor(GEApp.getConf().shortcuts.actorsFillColor());
			GEService.Node.defCollapsedColor.setColor(GEApp.getConf().shortcuts.defaultCollapsedServiceColor());
		}

		public void cancel()
		{
		}

	}


	/**
	 * Holds the GEConf given to the constructor; the panels read GEApp.getConf() instead.
	 */
	GEConf           conf;
	/**
	 * True only after Ok; both cancel and window closing reset it. Callers read it through
	 * dataChanged after the modal dialog returns.
	 */
	boolean          m_changes;
	JTabbedPane      tabPanel;
	/**
	 * Field initialisers run before the constructor body, so this array is filled before jbInit
	 * builds a tab from each entry in order.
	 */
	GEConfDialogPanel panels[] = {
	new GEConfDialogTree(this)};
	JButton              btnOk;
	JButton              btnCancel;

	public GEConfDialog(Frame parent,GEConf ini_conf)
	{
		super(parent);
		m_changes = false;
		conf = ini_conf;
		tabPanel  = new JTabbedPane();
		btnOk     = new JButton("Ok");
		btnCancel = new JButton("Cancel");
		// Enabling window events routes them to processWindowEvent, which is how closing the
		// window becomes a cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// A failure in jbInit is only printed, so the dialog can still appear with part of its
		// layout built.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		// Modal, so showing the dialog blocks the caller until ok or cancel disposes it.
		setModal(true);
		setTitle(GEApp.getConf().m_filename);

		getContentPane().setBackground(SystemColor.control);
		getContentPane().setLayout(new BorderLayout());

		for (int i = 0; i < panels.length; i++)
		{
			// Each panel gets init before getComponent is asked for its tab content.
			panels[i].init();
			tabPanel.addTab(panels[i].getLabel(), panels[i].getComponent());
		}

		JPanel pnlBottom = new JPanel();

		btnOk.setBounds(new Rectangle(194, 198, 115, 44));
		pnlBottom.add(btnOk);

		pnlBottom.add(btnCancel);

		getContentPane().add(tabPanel, BorderLayout.CENTER);
		getContentPane().add(pnlBottom,BorderLayout.SOUTH);

		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		tabPanel.setSelectedIndex(0);
		super.pack();
	}
       
	public boolean dataChanged()
	{
		return m_changes;
	}


	/**
	 * Closing the window is treated like Cancel; the event is still passed on so the default close
	 * handling runs.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		cancel();
		
		super.processWindowEvent(e);
 	}

	void ok()
	{
		// Every panel's ok runs before the dialog is disposed and m_changes is set.
		for (int i = 0; i < panels.length; i++)
		panels[i].ok();

		m_changes = true;
		dispose();
	}

	void cancel()
	{
		m_changes = false;
		dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btnOk)
		ok();

		if (e.getSource() == btnCancel)
		cancel();
	}

	/**
	 * Two-column model over the XmlNode tree: column 0 is the tag, which ConfTreeTable renders as
	 * the tree, and column 1 is the node's text value. Children are looked up by index and wrapped
	 * fresh on each call.
	 */
	static 
	class ConfTableModel extends AbstractTreeTableModel
	{
		protected static String[] s_names = {"Item","Value"};
	
		protected static Class[] s_types = {
		TreeTableModel.class , 
		String.class, 
		};

		public ConfTableModel(XmlNode root)
		{
			super(new XmlNodeTag(root));
		}
		public int getChildCount(Object node)
		{
			return ((XmlNodeTag)node).node.getChildCount();
		}

		public Object getChild(Object node,int n)
		{
			return new XmlNodeTag(((XmlNodeTag)node).node.item(n));
		}


		public int getColumnCount()
		{
			return s_names.length;
		}

		public String getColumnName(int column)
		{
			return s_names[column];
		}

		public Class getColumnClass(int column)
		{
			return s_types[column];
		}


		/**
		 * Any column other than 0 or 1, or a SecurityException, yields the literal text "null".
		 */
		public Object getValueAt(Object node,int column)
		{
			try
			{
				switch (column)
				{
					case 0:
					return ((XmlNodeTag)node).node.getTag();
					case 1:
					return ((XmlNodeTag)node).node.getValue("");
				}
	       	}
	       	catch (SecurityException se)
			{
			}
			return "null";
		}

		/**
		 * Only the value column is written, always as text, so Booleans become "true" or "false"
		 * and colours stay decimal RGB text.
		 */
		public void setValueAt(Object aValue, Object node, int column)
		{
			switch (column)
			{
				case 1:
            	((XmlNodeTag)node).node.setValue(aValue.toString());
				break;
			}
		}

		/**
		 * Every cell reports editable; the tree column is edited through ConfTreeTable's default
		 * editor.
		 */
		public boolean isCellEditable(Object node, int column)
		{
			return true;
		}

	}


	/**
	 * Contract for one tab of the dialog: jbInit calls init and then getComponent once, ok runs
	 * when the user confirms, and getLabel gives the tab title.
	 */
	interface GEConfDialogPanel
	{
		void init()  
		;
		void ok();
		String getLabel();
		JPanel getComponent();
	}

}
