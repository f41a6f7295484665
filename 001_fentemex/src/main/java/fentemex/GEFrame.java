/*
 * Builds and drives the main window of the editor. GEApp constructs the frame and must then call
 * init. init loads the document's current graph into the canvas vw, adds the diagram, datalog and
 * summary views as tabs and as document elements, and builds the tool bar and the menus. Menu and
 * button actions reach the inner listeners (Command, Tool, ZOrder, Filter, RecentFile), which act
 * on vw, on the document from GEApp and on the recent-file slots of the configuration. m_modified
 * and the document's file make up the title, and stateChanged keeps m_view in step with the
 * selected tab.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main window: the views as tabs, the property panel of the selected object beside them, the
 * tool bar and the menus.
 */
public class GEFrame extends JFrame implements ChangeListener {
	/**
	 * Number of recent-file slots read from and written to the configuration, and the length
	 * addRecent trims its list to.
	 */
	static final int MRU_COUNT = 4;

	GEGraphEditor vw = new GEGraphEditor();
	/**
	 * The diagram tab shows this scroll pane rather than vw itself, so a canvas larger than the
	 * tab can scroll.
	 */
	JScrollPane m_scroll = new JScrollPane(vw);
	JPanel m_side = new JPanel(new BorderLayout());
	/**
	 * Panel now in m_side. It is null until the first setPropView.
	 */
	GEObject.PropertyPanel m_propView = null;
	JTabbedPane m_tabs = new JTabbedPane();
	/**
	 * Views in tab order, so stateChanged can find a view by its tab index.
	 */
	ArrayList m_views = new ArrayList();
	/**
	 * View of the selected tab. init sets it to the first view before the change listener is
	 * added.
	 */
	GEView m_view = null;
	JToolBar m_toolbar = new JToolBar();
	/**
	 * Holds the select button and every tool button, so only one of them stays pressed at a time.
	 */
	ButtonGroup m_tools = new ButtonGroup();
	JToggleButton m_btnSelect = new JToggleButton("Select", true);
	JMenu m_mnuRecent = new JMenu("Recent files");
	/**
	 * Check items of the Models menu, kept so that Show all can untick them together.
	 */
	ArrayList m_filterItems = new ArrayList();
	/**
	 * Set by graphModified and cleared by new, open and save. It shows as a leading asterisk in
	 * the title.
	 */
	boolean m_modified = false;

	/**
	 * The diagram itself as a view.
	 */
	class DiagramView implements GEView {
		public Component getComponent() { return m_scroll; }
		public String getTitle() { return "Diagram"; }
		public String getTooltip() { return "The diagram"; }
		public ImageIcon getIcon() { return null; }
		public void readSettings(XmlNode node) { }
		public void writeSettings(XmlNode node) { }
		/**
		 * The Summary reloads the canvas, which drops the selection: show the page panel again.
		 */
		public void evtActivated() { updateSelection(); vw.repaint(); }
		public void evtDeactivated() { }
		/**
		 * Also tells the overview windows, as panels and file commands call this after a change.
		 */
		public void evtRefresh() { vw.evtRefresh(); vw.fireChangedEvent(); }
	}

	/**
	 * Keeps a view's settings in the document under the tag its settings are written with.
	 */
	static class ViewElement implements GEDocument.Element {
		GEView m_view;
		String m_tag;

		ViewElement(GEView view, String tag) {
			m_view = view;
			m_tag = tag;
		}

		/**
		 * Each call makes a fresh node under m_tag for the view to fill.
		 */
		public XmlNode write() {
			XmlNode node = new XmlNode(m_tag);
			m_view.writeSettings(node);
			return node;
		}

		public void read(XmlNode node) {
			m_view.readSettings(node);
		}
	}

	public GEFrame() {
		super("Goal editor");
	}

	/**
	 * Runs once GEApp knows this frame: selecting an object already shows its panel here.
	 */
	void init() {
		// With the grid off in the configuration, a grid size of 1 turns snapping off. The Snap to
		// grid check item later reads its start state from this value.
		if (!GEApp.getConf().shortcuts.isGridActive())
			GEObject.GRID_SIZE = 1;
		// Starting canvas size. load widens it through ensureBounds when the objects reach
		// further.
		vw.setPreferredSize(new Dimension(1600, 1200));
		GEApp.getDocument().getGraph().load(vw);
		// Selecting the page gives the side panel the page's properties from the start.
		vw.setSelection(vw.getBgObject());

		// Tabs and m_views are filled in the same order, which stateChanged relies on.
		addView(new DiagramView(), "DIAGRAM-VIEW");
		addView(new GEDatalogView(), "DATALOG-VIEW");
		addView(new GESummaryView(), "SUMMARY-VIEW");
		// Set before the listener is added, so the first tab change has a view to deactivate.
		m_view = (GEView)m_views.get(0);
		m_tabs.addChangeListener(this);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_tabs, m_side);
		// A weight of 1.0 gives all extra width to the tabs; the side panel keeps its width when
		// the window is resized.
		split.setResizeWeight(1.0);
		m_scroll.setPreferredSize(new Dimension(700, 500));
		m_side.setPreferredSize(new Dimension(300, 500));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(createToolBar(), BorderLayout.NORTH);
		setJMenuBar(createMenuBar());

		// Closing goes through WindowCloser and exit, so the configuration is written first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowCloser());
		setSize(1280, 800);
		// Must follow setSize because it reads the width: 1280 - 330 puts the divider at 950.
		split.setDividerLocation(getWidth() - 330);
		updateTitle();
	}

	void addView(GEView view, String tag) {
		m_views.add(view);
		m_tabs.addTab(view.getTitle(), view.getIcon(), view.getComponent(), view.getTooltip());
		// The tag names this element in the document, so the view's settings are read and written
		// with the document.
		GEApp.getDocument().addElement(tag, new ViewElement(view, tag));
	}

	public void stateChanged(ChangeEvent e) {
		// A real change sends one deactivate to the old view and one activate to the new.
		// Reselecting the same view does nothing.
		GEView view = (GEView)m_views.get(m_tabs.getSelectedIndex());
		if (view == m_view)
			return;
		m_view.evtDeactivated();
		m_view = view;
		m_view.evtActivated();
	}

	public GEView getView() {
		return m_view;
	}

	//----[ Side panel ]----------------------------------------------------------
	public void setPropView(GEObject.PropertyPanel p) {
		// Null becomes an empty panel, so m_side always has a panel after the first call.
		if (p == null)
			p = new GEObject.NoPropertyPanel(null);
		if (m_propView != null)
			m_side.remove(m_propView);
		m_propView = p;
		m_side.add(p, BorderLayout.CENTER);
		// The panel is swapped while the window may be showing, so layout and painting are redone
		// here.
		m_side.revalidate();
		m_side.repaint();
	}

	public GEObject.PropertyPanel getPropView() {
		return m_propView;
	}

	public GEObject.PropertyPanel getSidePanel() {
		return m_propView;
	}

	//----[ Notifications ]-------------------------------------------------------
	/**
	 * The editor has left insert mode: back to the select tool.
	 */
	public void endInsert() {
		// setSelected does not fire the button's action listener, so this does not call
		// vw.endInsert again.
		m_btnSelect.setSelected(true);
	}

	public void graphModified() {
		// Only the first change after new, open or save rewrites the title.
		if (m_modified)
			return;
		m_modified = true;
		updateTitle();
	}

	/**
	 * The document's current graph changed: show it.
	 */
	public void evtGraphChanged() {
		// The canvas takes the new graph first. The side panel and the current view then refresh
		// from it.
		vw.evtGraphChanged();
		updateSelection();
		m_view.evtRefresh();
	}

	/**
	 * Shows the properties of the editor's active object again.
	 */
	public void updateSelection() {
		vw.setSelection(vw.getActiveObject());
	}

	public void automaticRetargeting() {
		vw.repaint();
	}

	void updateTitle() {
		// A changed document whose file is new.goal gives "*new.goal - Goal editor".
		setTitle((m_modified ? "*" : "") + GEApp.getDocument().getFile().getName() + " - Goal editor");
	}

	//----[ Tool bar ]------------------------------------------------------------
	JToolBar createToolBar() {
		// Select uses Command, which ends insert mode. The other buttons use Tool, which starts
		// it.
		m_btnSelect.addActionListener(new Command());
		m_tools.add(m_btnSelect);
		m_toolbar.add(m_btnSelect);
		m_toolbar.addSeparator();
		addTool("Actor", GEActor.Node.TOOLMODEL_ACTOR);
		addTool("Agent", GEActor.Node.TOOLMODEL_AGENT);
		addTool("Role", GEActor.Node.TOOLMODEL_ROLE);
		addTool("Position", GEActor.Node.TOOLMODEL_POSITION);
		m_toolbar.addSeparator();
		addTool("Goal", GEService.Node.TOOLMODEL_GOAL);
		addTool("Softgoal", GEService.Node.TOOLMODEL_SOFTGOAL);
		addTool("Task", GEService.Node.TOOLMODEL_TASK);
		addTool("Resource", GEService.Node.TOOLMODEL_RESOURCE);
		m_toolbar.addSeparator();
		addTool("Composition", GERelation.Connector.TOOLMODEL_COMPOSITION);
		// Short labels get the full name as a tooltip, which is why addTool returns the button.
		addTool("Contr", GERelation.Connector.TOOLMODEL_CONTRIBUTION).setToolTipText("Contribution");
		addTool("D", GERelation.Connector.TOOLMODEL_DEPENDENCY).setToolTipText("Dependency");
		addTool("DE", GERelation.Connector.TOOLMODEL_DELEGATION_EXECUTION).setToolTipText("Delegation of execution");
		addTool("DP", GERelation.Connector.TOOLMODEL_DELEGATION_PERMISSION).setToolTipText("Delegation of permission");
		addTool("TE", GERelation.Connector.TOOLMODEL_TRUST_EXECUTION).setToolTipText("Trust of execution");
		addTool("TP", GERelation.Connector.TOOLMODEL_TRUST_PERMISSION).setToolTipText("Trust of permission");
		addTool("TM", GERelation.Connector.TOOLMODEL_TRUST_MONITOR).setToolTipText("Trust of monitoring");
		addTool("!TE", GERelation.Connector.TOOLMODEL_DISTRUST_EXECUTION).setToolTipText("Distrust of execution");
		addTool("!TP", GERelation.Connector.TOOLMODEL_DISTRUST_PERMISSION).setToolTipText("Distrust of permission");
		addTool("ME", GERelation.Connector.TOOLMODEL_MONITORING_EXECUTION).setToolTipText("Monitoring of execution");
		addTool("MP", GERelation.Connector.TOOLMODEL_MONITORING_PERMISSION).setToolTipText("Monitoring of permission");
		addTool("Own", GERelation.Connector.TOOLMODEL_OWNERSHIP).setToolTipText("Ownership");
		addTool("Prov", GERelation.Connector.TOOLMODEL_PROVIDE).setToolTipText("Provide");
		addTool("Pret", GERelation.Connector.TOOLMODEL_PRETEND).setToolTipText("Pretend");
		addTool("Assoc", GERelation.Connector.TOOLMODEL_ASSOCIATION).setToolTipText("Association between actors");
		m_toolbar.setFloatable(false);
		return m_toolbar;
	}

	class Tool implements ActionListener {
		GEToolModel m_tm;

		Tool(GEToolModel tm) {
			m_tm = tm;
		}

		public void actionPerformed(ActionEvent e) {
			// Each press starts inserting objects of this button's tool model.
			vw.beginInsert(m_tm);
		}
	}

	AbstractButton addTool(String name, GEToolModel tm) {
		JToggleButton btn = new JToggleButton(name);
		btn.addActionListener(new Tool(tm));
		m_tools.add(btn);
		m_toolbar.add(btn);
		return btn;
	}

	//----[ Menus ]---------------------------------------------------------------
	JMenuItem item(JMenu menu, String name, int key, ActionListener l) {
		JMenuItem mi = new JMenuItem(name);
		// Delete is bound without a modifier and every other key with Ctrl, so Ctrl+S saves and
		// the Delete key alone deletes.
		if (key != 0)
			mi.setAccelerator(KeyStroke.getKeyStroke(key, key == KeyEvent.VK_DELETE ? 0 : KeyEvent.CTRL_MASK));
		mi.addActionListener(l);
		menu.add(mi);
		return mi;
	}

	JCheckBoxMenuItem check(JMenu menu, String name, boolean state, ActionListener l) {
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name, state);
		mi.addActionListener(l);
		menu.add(mi);
		return mi;
	}

	/**
	 * Moves the active object in the z-order; the page stays where it is.
	 */
	class ZOrder implements ActionListener {
		int m_op;

		ZOrder(int op) {
			m_op = op;
		}

		public void actionPerformed(ActionEvent e) {
			GEObject o = vw.getActiveObject();
			if (o != vw.getBgObject())
				switch (m_op) {
					// Op codes come from createMenuBar: 0 front, 1 back, 2 forward, and 3 backward
					// through the default branch.
					case 0: vw.bringToFront(o); break;
					case 1: vw.sendToBack(o); break;
					case 2: vw.bringForward(o); break;
					default: vw.sendBackward(o);
				}
			vw.repaint();
		}
	}

	class Command implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Commands are told apart by the item text, so renaming a menu item also needs the
			// matching string here.
			String cmd = e.getActionCommand();
			// Read for every source. Only Show grid and Antialiasing use it, as the new tick of
			// their check item.
			boolean on = ((AbstractButton)e.getSource()).isSelected();
			if (cmd.equals("Select"))
				vw.endInsert();
			if (cmd.equals("New"))
				newDocument();
			if (cmd.equals("Open...")) {
				File f = chooseFile(false);
				if (f != null)
					open(f);
			}
			if (cmd.equals("Save")) {
				if (GEApp.getDocument().exists())
					save(GEApp.getDocument().getFile());
				else
					saveAs();
			}
			if (cmd.equals("Save As..."))
				saveAs();
			// Both export items start with Export. Export all writes every diagram, the other only
			// the current one.
			if (cmd.startsWith("Export")) {
				File f = chooseFile(true);
				if (f != null)
					export(f, cmd.startsWith("Export all"));
			}
			if (cmd.equals("Print..."))
				print();
			if (cmd.equals("Exit"))
				exit();
			if (cmd.equals("Delete"))
				vw.selectionDelete();
			if (cmd.equals("Compact / uncompact actor")) {
				if (vw.getActiveObject() instanceof GEActor.Node)
					((GEActor.Node)vw.getActiveObject()).toggleCompacted();
				vw.repaint();
			}
			if (cmd.equals("Purge unused data")) {
				vw.purgeData();
				vw.repaint();
			}
			if (cmd.equals("Snap to grid"))
				vw.toggleGrid();
			if (cmd.equals("Show grid"))
				vw.setGridVisible(on);
			if (cmd.equals("Antialiasing"))
				vw.setAA(on);
			// Zoom doubles or halves between 0.25 and 4.0: from 1.0, two Zoom in steps reach 4.0
			// and a third stays there.
			if (cmd.equals("Zoom in"))
				zoom(Math.min(vw.getZoom() * 2, 4.0));
			if (cmd.equals("Zoom out"))
				zoom(Math.max(vw.getZoom() / 2, 0.25));
			if (cmd.equals("Zoom 100%"))
				zoom(1.0);
			if (cmd.equals("Overview"))
				new GEPanoramicView(GEFrame.this);
			if (cmd.equals("Show all")) {
				// Drops every filter in the document and unticks the Models items to match.
				GEApp.getDocument().removeFilters();
				for (int i = 0; i < m_filterItems.size(); i++)
					((AbstractButton)m_filterItems.get(i)).setSelected(false);
				vw.repaint();
			}
			if (cmd.equals("Options..."))
				GEApp.getConf().showDialog(GEFrame.this);
		}
	}

	JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		Command cmd = new Command();

		JMenu file = new JMenu("File");
		item(file, "New", KeyEvent.VK_N, cmd);
		item(file, "Open...", KeyEvent.VK_O, cmd);
		file.add(m_mnuRecent);
		updateRecentMenu();
		item(file, "Save", KeyEvent.VK_S, cmd);
		item(file, "Save As...", 0, cmd);
		item(file, "Export diagram as 1.0...", 0, cmd);
		item(file, "Export all diagrams as 1.0...", 0, cmd);
		file.addSeparator();
		item(file, "Print...", KeyEvent.VK_P, cmd);
		file.addSeparator();
		item(file, "Exit", KeyEvent.VK_Q, cmd);
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		item(edit, "Delete", KeyEvent.VK_DELETE, cmd);
		edit.addSeparator();
		item(edit, "Bring to front", 0, new ZOrder(0));
		item(edit, "Send to back", 0, new ZOrder(1));
		item(edit, "Bring forward", 0, new ZOrder(2));
		item(edit, "Send backward", 0, new ZOrder(3));
		edit.addSeparator();
		item(edit, "Compact / uncompact actor", 0, cmd);
		item(edit, "Purge unused data", 0, cmd);
		bar.add(edit);

		JMenu view = new JMenu("View");
		check(view, "Snap to grid", GEObject.GRID_SIZE != 1, cmd);
		check(view, "Show grid", vw.isGridVisible(), cmd);
		check(view, "Antialiasing", vw.getAA(), cmd);
		view.addSeparator();
		item(view, "Zoom in", KeyEvent.VK_ADD, cmd);
		item(view, "Zoom out", KeyEvent.VK_SUBTRACT, cmd);
		item(view, "Zoom 100%", KeyEvent.VK_0, cmd);
		view.addSeparator();
		item(view, "Overview", 0, cmd);
		bar.add(view);

		JMenu models = new JMenu("Models");
		filter(models, "Hide Standard Tropos", GEDocument.Filter_StandardTropos);
		filter(models, "Hide Permission trust", GEDocument.Filter_PermissionTM);
		filter(models, "Hide Execution trust", GEDocument.Filter_ExecutionTM);
		filter(models, "Hide Functional requirements", GEDocument.Filter_FuncReq);
		filter(models, "Hide Trust management", GEDocument.Filter_TrustMan);
		models.addSeparator();
		item(models, "Show all", 0, cmd);
		bar.add(models);

		JMenu tools = new JMenu("Tools");
		item(tools, "Options...", 0, cmd);
		bar.add(tools);
		return bar;
	}

	class Filter implements ActionListener {
		ModelFilter m_filter;

		Filter(ModelFilter mf) {
			m_filter = mf;
		}

		public void actionPerformed(ActionEvent e) {
			// The item's new tick decides whether the filter is added or removed, and the canvas
			// is repainted to show the result.
			if (((AbstractButton)e.getSource()).isSelected())
				GEApp.getDocument().addFilter(m_filter);
			else
				GEApp.getDocument().removeFilter(m_filter);
			vw.repaint();
		}
	}

	void filter(JMenu menu, String name, ModelFilter mf) {
		// Each item starts ticked when its filter is already active in the document.
		m_filterItems.add(check(menu, name, GEApp.getDocument().isFilterActive(mf), new Filter(mf)));
	}

	void zoom(double z) {
		vw.setZoom(z);
		// After the scale changes, the scroll bars are recalculated for the new size.
		vw.recalcScrollbarsValues();
	}

	//----[ Files ]---------------------------------------------------------------
	File chooseFile(boolean save) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new GEFileFilter(".goal", "Goal models (*.goal)"));
		fc.setCurrentDirectory(GEApp.getDirectory());
		int ret = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		// Cancel or close gives null, which each caller treats as nothing to do.
		if (ret != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		// Saving adds .goal when it is missing, so plan becomes plan.goal; plan.GOAL is kept as it
		// is.
		if (save && !f.getName().toLowerCase().endsWith(".goal"))
			f = new File(f.getPath() + ".goal");
		return f;
	}

	void newDocument() {
		GEApp.getDocument().clear();
		// A new document is named new.goal. Save then finds no existing file and asks for a name
		// through saveAs.
		GEApp.getDocument().setFile(new File("new.goal"));
		NID.clear();
		vw.removeAll();
		updateSelection();
		m_modified = false;
		updateTitle();
		m_view.evtRefresh();
	}

	/**
	 * A file that cannot be read leaves the document, its file and the canvas as they were.
	 */
	void open(File f) {
		File file = GEApp.getDocument().getFile();
		GEGraph graph = GEApp.getDocument().getGraph();
		GEApp.getDocument().open(f);
		// The graph object is unchanged only when open did not take the file. In that case the
		// earlier file is put back and nothing else changes.
		if (GEApp.getDocument().getGraph() == graph) {
			GEApp.getDocument().setFile(file);
			return;
		}
		updateSelection();
		m_modified = false;
		updateTitle();
		// Only a file that opened joins the recent list.
		addRecent(f);
		m_view.evtRefresh();
	}

	void saveAs() {
		File f = chooseFile(true);
		if (f != null)
			save(f);
	}

	/**
	 * The canvas goes into the current graph first, so the file has what the screen shows.
	 */
	void save(File f) {
		GEApp.getDocument().getGraph().save(vw);
		GEApp.getDocument().save(f);
		// Shows the active object's panel again after the save, and the title loses its asterisk.
		updateSelection();
		m_modified = false;
		updateTitle();
		addRecent(f);
	}

	/**
	 * Writes the old 1.0 layout: the current diagram, or every diagram. The document keeps its
	 * own file.
	 */
	void export(File f, boolean all) {
		GEDocument doc = GEApp.getDocument();
		// The canvas goes into the current graph first, as with save, so the export matches the
		// screen.
		doc.getGraph().save(vw);
		if (!all) {
			doc.save(f, doc.getGraph());
			return;
		}
		File file = doc.getFile();
		// save2 takes no target, so the document's file is set to f for the call and put back
		// afterwards.
		doc.setFile(f);
		doc.save2();
		doc.setFile(file);
	}

	void addRecent(File f) {
		// The new path comes first, then the stored ones in order, with no blanks or repeats, up
		// to MRU_COUNT. With slots a, b, c, d, saving b gives b, a, c, d, and opening e gives e,
		// a, b, c.
		ArrayList list = new ArrayList();
		list.add(f.getAbsolutePath());
		for (int i = 0; i < MRU_COUNT; i++) {
			String s = GEApp.getConf().getMRU(i);
			if (s.length() > 0 && !list.contains(s) && list.size() < MRU_COUNT)
				list.add(s);
		}
		// Slots past the list are written as empty strings, which updateRecentMenu skips.
		for (int i = 0; i < MRU_COUNT; i++)
			GEApp.getConf().setMRU(i, i < list.size() ? (String)list.get(i) : "");
		updateRecentMenu();
	}

	class RecentFile implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A JMenuItem's action command defaults to its text, here the full path.
			open(new File(e.getActionCommand()));
		}
	}

	void updateRecentMenu() {
		// Rebuilt from the configuration each time, so the menu always matches the slots.
		m_mnuRecent.removeAll();
		for (int i = 0; i < MRU_COUNT; i++) {
			String s = GEApp.getConf().getMRU(i);
			if (s.length() == 0)
				continue;
			item(m_mnuRecent, s, 0, new RecentFile());
		}
	}

	void print() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPrintable(new GEPrintJob());
		try {
			// Printing runs only when the print dialog is confirmed.
			if (pj.printDialog())
				pj.print();
		} catch (Exception ex) {
			// Shows the wrapped cause when the exception carries one.
			GEApp.alert("Printing failed: " + (ex.getCause() != null ? ex.getCause() : ex));
		}
	}

	class WindowCloser extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			exit();
		}
	}

	void exit() {
		// The configuration, including its recent-file slots, is written before the window closes
		// and the process ends.
		GEApp.getConf().save();
		dispose();
		System.exit(0);
	}
}
