/*
 * Shows a property panel for a page with two tabs: one holds a toolbar for adding, renaming and
 * deleting graphs plus a tree of the document's graphs, and the other edits the scenario's
 * "globals" property list. setTarget stores the page, reloads the global list and rebuilds the
 * tree. The toolbar listeners and double clicks in the tree change the document's graph selection,
 * and most of them end by rebuilding the tree. Each tree entry holds a StringObject whose object
 * is null for the root and graph entries and set for node entries, and every handler tells the
 * entry kinds apart that way. Edits to the global list are written back to the scenario in
 * actionPerformed.
 */
package fentemex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ScrollPaneLayout;
import javax.swing.SpringLayout;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

class GEPage_PropEditor
	extends GEObject.PropertyPanel
	implements TreeSelectionListener, MouseListener
{
	/**
	 * Supplies the container whose components become node entries in the tree; while it is null,
	 * graphs are listed without children.
	 */
	GEPage page;

	JComboBox cmbScenario = new JComboBox();
	JLabel lblNodes = new JLabel();
	JLabel lblRelations = new JLabel();
	/**
	 * rebuildTree replaces this tree with a new instance, so handlers read the field at event time
	 * instead of keeping a reference.
	 */
	JTree tvwObjects = new JTree();
	JScrollPane scrObjects = new JScrollPane();
	JPanel pnlToolbar = new JPanel();
	JToolBar tbrGraph = new JToolBar();
	FormalTropos.AttributesPanel m_global_props = new FormalTropos.AttributesPanel();
	

	/**
	 * Base for the toolbar actions: add puts a button into a toolbar and registers the listener
	 * for its mouse events, and subclasses override mouseReleased to act.
	 */
	class ButtonListener
		implements MouseListener
	{
		/**
		 * createButton may return a different button, so the returned one is the button actually
		 * added and listened to.
		 */
		AbstractButton add(JToolBar tbr, AbstractButton btn)
		{
			btn =  createButton(btn);
			tbr.add(btn);
			btn.addMouseListener(this); 

			return btn;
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
		public void mousePressed(MouseEvent evt)
		{
		}
		public void mouseReleased(MouseEvent evt)
		{
		}
		public AbstractButton createButton(AbstractButton btn)
		{
	        return btn;
		}
	}
	class NewDiagram
		extends ButtonListener
	{
		public void mouseReleased(MouseEvent evt)
		{
			GEDocument doc = GEApp.getDocument();

			// The current graph is saved from the workspace before the workspace is cleared for
			// the new graph, so its contents are kept.
			doc.getGraph().save(GEApp.getWorkspace());
			doc.selectGraph(doc.addGraph(doc.createGraph("New graph")));
			GEApp.getWorkspace().removeAll();
			GEApp.getFrame().updateSelection();						
		}
	}
	class DeleteDiagram
		extends ButtonListener
	{
		public void mouseReleased(MouseEvent evt)
		{
			// Only graph entries go on: node entries carry an object and are ignored, and any name
			// for which getGraph returns null ends the handler.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tvwObjects.getLastSelectedPathComponent();
			if (node == null)
				return;
			StringObject nodeInfo = (StringObject)node.getUserObject();
			if (nodeInfo.getObject() != null)
				return;

			String s = ((StringObject)node.getUserObject()).toString();
			GEDocument doc = GEApp.getDocument();
            GEGraph graph = doc.getGraph(s);
			if (graph == null)
				return;

			// With a single graph the delete is refused with an alert.
			if (doc.getGraphCount() < 2)
			{
				GEApp.alert("At least one graph must always exist in a document.");
				return;
			}

			// Swing's OK_OPTION and YES_OPTION share the value 0, so choosing "Yes" proceeds while
			// "No" or "Cancel" return.
			int val = JOptionPane.showConfirmDialog(GEApp.getFrame(), "Do you really want to delete \""+graph.getName()+"\"?");
			if (val != JOptionPane.OK_OPTION)
			return;

            // Deleting the shown graph clears the workspace and loads whichever graph the document
            // selects next; deleting another graph leaves the workspace and the shown graph as
            // they are.
            if (graph.getName().compareTo(doc.getGraph().getName()) == 0)
            {
            	doc.deleteGraph(graph);
            	GEApp.getWorkspace().removeAll();
            	// removeAll runs before load so the deleted graph's objects are not mixed with
            	// those of the newly current graph.
            	doc.getGraph().load(GEApp.getWorkspace());
			}
		    else
		    {
		    	GEGraph shown = doc.getGraph();
            	doc.deleteGraph(graph);
            	doc.selectGraph(shown);
			}
            rebuildTree();							
		}
	}
	class RenameDiagram
		extends ButtonListener
	{
		public void mouseReleased(MouseEvent evt)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tvwObjects.getLastSelectedPathComponent();
			if (node == null)
				return;
			StringObject nodeInfo = (StringObject)node.getUserObject();
			if (nodeInfo.getObject() != null)
				return;
				
			String s = ((StringObject)node.getUserObject()).toString();
            if (GEApp.getDocument().getGraph(s) == null)
				return;

			// Cancel leaves the graph as it is; the shown graph stays the current one.
			String newName = JOptionPane.showInputDialog("New name:", s);
			if (newName == null)
				return;
			GEGraph shown = GEApp.getDocument().getGraph();
            // The graph is looked up by its old name s, and after rebuildTree the tree lists it
            // under newName.
            GEApp.getDocument().renameGraph(GEApp.getDocument().getGraph(s), newName);
            GEApp.getDocument().selectGraph(shown);
            rebuildTree();
		}
	}

	GEPage_PropEditor()
	{
		init(this);
	}
	GEPage_PropEditor(GEPage pg)
	{
		init(this);
		setTarget(pg);
	}

	protected void init(Container c)
	{
		super.init(c);
	}

	/**
	 * Lays out the container and each child, then uses the largest bottom edge as the height with
	 * a fixed width of 100; for example, children ending at y=40 and y=310 give 100×310.
	 */
	Dimension recalcPreferredSize(JComponent container)
	{
		int maxy = 0;
		container.doLayout();
		for (int i=0; i < container.getComponentCount(); i++)
		{
			Component c = container.getComponent(i);
			c.doLayout();
			int t = c.getY()+c.getHeight();
			if (t>maxy) maxy = t;
		}
		return new Dimension(100,maxy);
    }


	public GEObject getObject()
	{
		return page;
	}
	protected void addPropertyTabs(JTabbedPane tab)
	{
		tab.addTab("", GEApp.loadIcon("prop-doc.png"), getDefaultPanel(), "Document properties");
		tab.addTab("", GEApp.loadIcon("prop-ft.png"), getGlobalPanel(), "Global properties");
	}

	/**
	 * Rows are stacked with SpringLayout through addRowComponent, and each row is anchored below
	 * the component returned for the row before it.
	 */
	public Container getDefaultPanel()
	{
		JScrollPane scr = new JScrollPane();
		JPanel pnl = new JPanel();
        Component northc = null;

		pnl.setLayout(new SpringLayout());
		northc = addRowComponent(pnl, new JLabel("Document"), null);
		northc.setFont(northc.getFont().deriveFont(Font.BOLD));

		tbrGraph.setFloatable(false);
		new NewDiagram().add(tbrGraph, new JButton(GEApp.loadIcon("graph-new.png")));
		new RenameDiagram().add(tbrGraph, new JButton(GEApp.loadIcon("graph-rename.png")));
		new DeleteDiagram().add(tbrGraph, new JButton(GEApp.loadIcon("graph-delete.png")));
		pnlToolbar.add(tbrGraph);
		northc = addRowComponent(pnl, pnlToolbar, northc);

		northc = addRowComponent(pnl, lblNodes, northc);		
		lblNodes.show();
		northc = addRowComponent(pnl, lblRelations, northc);		
		lblRelations.show();
		scrObjects.setLayout(new ScrollPaneLayout());
		scrObjects.getViewport().add(tvwObjects);
		addRowComponent(pnl, scrObjects, lblRelations);		

		scr.getViewport().add(pnl);
		scr.setBorder(null);
		// The preferred size is computed only after every row has been added, so the outer scroll
		// pane can scroll the whole stack.
		pnl.setPreferredSize(recalcPreferredSize(pnl));
		return scr;
	}
	
	public Container getGlobalPanel()
	{		
		JPanel pnl = new JPanel();
		pnl.setLayout(new SpringLayout());

		Component northc = null;
        JComboBox cmb = m_global_props.getEventCategoriesBox();
        // The category box is set to an appended empty entry and disabled, so it shows blank and
        // cannot be changed.
        cmb.addItem("");
        cmb.setSelectedIndex(cmb.getItemCount()-1);
        cmb.setEnabled(false);
		northc = addRowComponent(pnl, "Fullfill-properties:", m_global_props, northc);

		reloadFtProperties();

		m_global_props.addActionListener(this);

		return pnl;
	}

	/**
	 * page is assigned first because rebuildTree reads it to find the nodes.
	 */
	public void setTarget(GEPage pg)
	{
		page = pg;
		reloadFtProperties();
		rebuildTree();
 	}
 	
 	/**
 	 * Clears the list, then adds the string value of each child of the scenario's "globals"
 	 * property in the order the key set yields them.
 	 */
 	void reloadFtProperties()
 	{
		m_global_props.clear();
 		Set globals = GEApp.getDocument().getScenario().getFtProperties().item("globals").items();
		Iterator it = globals.iterator();
		while (it.hasNext())
		{
		   String key = (String)it.next();
		   m_global_props.add(GEApp.getDocument().getScenario().getFtProperties().item("globals").item(key).getString(""));
		}

 	}

	/**
	 * Builds a new tree whose root is named after the document's file, with one child per graph
	 * name from enumGraphs.
	 */
	protected void rebuildTree()
	{
        scrObjects.getViewport().remove(tvwObjects);
		
		String[] graphs;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new StringObject(GEApp.getDocument().getFile().getName(), null));
	    graphs = GEApp.getDocument().enumGraphs();
	    for (int i=0; i<graphs.length; i++)
	    {
			DefaultMutableTreeNode tndGraph = new DefaultMutableTreeNode(
				new StringObject(graphs[i], null));
			root.add(tndGraph);
			
   		    // Only the entry whose name equals the current graph's name gets node children, and
   		    // these come from the components of the page's parent.
   		    if (	(GEApp.getDocument().getGraph().getName().compareTo(graphs[i]) == 0)
				)
			{
				// With no page or no parent the graph is listed without its nodes.
				if (page==null)
				continue;
				if (page.getParent()==null)
				continue;
				// Nodes are grouped by caption and read back with count and an index, so the inner
				// loop adds one entry for each index from 0 to count(str)-1 under each caption.
				DuplicateMap nodesByCaption = new DuplicateMap();
				int c;
				for (c=0; c<page.getParent().getComponentCount(); c++)
				{
					// Every component of the page's parent must be a GEObject, or this cast
					// throws.
					GEObject o = (GEObject)page.getParent().getComponent(c);
					if (o instanceof GENode)
					{
						nodesByCaption.put(((GENode)o).getCaption(), o  );
					}
				}
				Iterator it = nodesByCaption.keySet().iterator();
				
				while (it.hasNext())
                {
                    String str = (String)it.next();
                    for (int d=0; d<nodesByCaption.count(str); d++)
                    {
                        GENode nn = (GENode)nodesByCaption.get(str, d);
                        tndGraph.add(new DefaultMutableTreeNode(new StringObject(nn.getCaption(), nn)));
                    }  
                }		    
			}
        }
	    // A fresh JTree takes the field and gets its listeners again; the old tree is only removed
	    // from the viewport.
	    tvwObjects = new JTree(root);
		tvwObjects.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		tvwObjects.setScrollsOnExpand(true);
		tvwObjects.addTreeSelectionListener(this);
		tvwObjects.setBorder(null);
		tvwObjects.addMouseListener(this);
		scrObjects.getViewport().add(tvwObjects);
		
	}
	
	public GEPage_PropEditor initOn(GEPage pg)
	{
		setTarget(pg);
		return this;
	}


	protected void processEvent(Event e)
	{
	}
	
	/**
	 * Rebuilds the "globals" property from the edited list: each entry becomes a Property named by
	 * its index, with an attribute "$xml" set to "item". For example, the list ["a","b"] gives
	 * children "0"→"a" and "1"→"b". Events from other sources are ignored.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == m_global_props)
		{
			Object[] globals = m_global_props.getList();

			GEApp.getDocument().getScenario().getFtProperties().item("globals").clear();
			for (int i=0; i<globals.length; i++)
			{
				GEApp.getDocument().getScenario().getFtProperties().item("globals").add(new Property(String.valueOf(i), (String)globals[i])).add(new Property.Attribute("$xml","item"));
			}

			return;
		}
	}


	/**
	 * For a node entry, scrolls the page's view to the node's bounds scaled by the zoom; a node at
	 * (100,50) sized 40×20 at zoom 2 gives the rectangle (200,100,80,40). Node entries exist only
	 * when page was set, so page is non-null here.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tvwObjects.getLastSelectedPathComponent();
			if (node == null)
				return;
			StringObject nodeInfo = (StringObject)node.getUserObject();
			if (nodeInfo.getObject() == null)
				return;
            if (nodeInfo.getObject() instanceof GENode)
            {
            		page.getView().scrollRectToVisible(
                    		new Rectangle(   		
                    			(int)(((GENode)nodeInfo.getObject()).getX() * page.getView().getZoom()),
                    			(int)(((GENode)nodeInfo.getObject()).getY() * page.getView().getZoom()),
                    			(int)(((GENode)nodeInfo.getObject()).getWidth() * page.getView().getZoom()),
                    			(int)(((GENode)nodeInfo.getObject()).getHeight() * page.getView().getZoom())    			
                    		)
                    	);
            }
            
	}
	public void mousePressed(MouseEvent evt)
	{

	}
	public void mouseReleased(MouseEvent evt)
	{
	
	}
	/**
	 * Only double clicks act, and what happens depends on the selected entry: a graph entry
	 * switches graphs, a data model entry adds a new instance to the workspace, and a node entry
	 * selects the node in the frame's view.
	 */
	public void mouseClicked(MouseEvent evt)
	{
	      if (evt.getClickCount() == 2)
	      {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tvwObjects.getLastSelectedPathComponent();
			if (node == null)
				return;
			StringObject nodeInfo = (StringObject)node.getUserObject();
			if (nodeInfo.getObject() == null)
			{			
				String s = ((StringObject)node.getUserObject()).toString();
	            if (GEApp.getDocument().getGraph(s) == null)
					return;
				// The current graph is saved from the frame's view before switching, so edits to
				// it are kept.
				GEApp.getDocument().getGraph().save(GEApp.getFrame().vw);
				GEApp.getDocument().selectGraph(GEApp.getDocument().getGraph(((StringObject)node.getUserObject()).toString()));
				
				GEApp.getFrame().evtGraphChanged();
				this.rebuildTree();
				return;
			}
			
			if (nodeInfo.getObject() instanceof GENode.DefaultDataModel)
			{
				GEDataModel dm = (GEDataModel)nodeInfo.getObject();
				GEToolModel tool = dm.getToolModel();
				if (tool==null)
				return;

				GEObject o =tool.createInstance();

				o.setData(dm);

				GEApp.getWorkspace().add(o, null, o.getClass());
				GEApp.getWorkspace().repaint();
			}

			if (nodeInfo.getObject() instanceof GENode)
			{
					GEApp.getFrame().vw.setSelection((GENode)nodeInfo.getObject());
			}
	      }
	}
	public void mouseEntered(MouseEvent evt)
	{
	
	}


	public void mouseExited(MouseEvent evt)
	{
	
	}	

}
