/*
 * Base type for graph-editor objects, which are AWT components placed in a GEGraphEditor. Each
 * object holds an id, preferred fore and fill colours, selection and lock flags and an XML
 * property node. It handles mouse dragging by snapping the pointer to the grid, scaling the motion
 * by the view's zoom and moving itself. The nested PropertyPanel builds tabbed property editors
 * whose rows stack top to bottom in a SpringLayout. Calling init() creates a data model and adds
 * it to the document when AutomaticGoalCreation is set; the base createData returns null, so
 * nothing is added unless a subclass overrides it.
 */
package fentemex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.FileWriter;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

abstract class GEObject extends Component implements IXmlObject, GEPrintable 
 {
	/**
	 * The id comes from UID.pop() when the object is constructed, and setId can overwrite it
	 * later.
	 */
	private int guid = UID.pop();
	static Color predefinedFillColor = new Color(0xFFFFCC);
	static Color predefinedForeColor = new Color(0x800000);
	/**
	 * Every new object starts with these shared PreferredColor instances; setForeColor and
	 * setFillColor replace the reference rather than changing the shared one.
	 */
	static PreferredColor defFillColor = new PreferredColor(GEApp.getConf().shortcuts.defaultFillColor());
	static PreferredColor defForeColor = new PreferredColor(GEApp.getConf().shortcuts.defaultForeColor());
	static Color defDragFillColor = new Color(0xFF, 0xFF, 0xCC, 150);
	static Color defDragForeColor = new Color(128, 0 , 0, 100);
	static Color colorSEMITRANSPARENT = new Color(0xFF, 0xFF, 0xFF, 180);
	GETrackList tracks = new GETrackList();
	/**
	 * Subclasses supply getObject and getDefaultPanel, then call init(c) to put the tab pane into
	 * c and fill its tabs.
	 */
	abstract static class PropertyPanel extends JPanel implements ActionListener, FocusListener {
		JTabbedPane m_tab = new JTabbedPane();
		static class AspectTab extends JPanel {
			JComboBox cmbForeColor;
			JComboBox cmbFillColor;
			JComboBox cmbStrokeType;
			JComboBox cmbLineSize;
			JTextArea txtDescription;
			private final PropertyPanel owner;
			/**
			 * Each addRowComponent call returns the last component it placed, and the next row
			 * uses it as its anchor; the SpringLayout must be set before any row is added because
			 * addRowComponent casts the layout.
			 */
			public AspectTab(PropertyPanel owner) {
				this.owner = owner;
				cmbForeColor = new JComboBox();
				cmbFillColor = new JComboBox();
				cmbStrokeType = new JComboBox();
				cmbLineSize = new JComboBox();
				txtDescription = new JTextArea();
				setLayout(new SpringLayout());
				Component northc = null;
				northc = this.owner.addRowComponent(this, "Fore color:", cmbForeColor, northc);
				northc = this.owner.addRowComponent(this, "Fill color:", cmbFillColor, northc);
				northc = this.owner.addRowComponent(this, "Stroke:", cmbStrokeType, northc);
				northc = this.owner.addRowComponent(this, "Line size:", cmbLineSize, northc);
				txtDescription.setRows(10);
				JScrollPane scrDesc = new JScrollPane();
				scrDesc.getViewport().add(txtDescription);
				northc = this.owner.addRowComponent(this, "Description:", scrDesc, northc);
			}
		}
		public abstract GEObject getObject();
		public abstract Container getDefaultPanel();
		protected void init(Container c) {
			c.setLayout(new BorderLayout());
			c.add(m_tab, BorderLayout.CENTER);
			addPropertyTabs(m_tab);
		}
		/**
		 * Pins cmp 5 px in from the left and right edges, so it stretches to the full width, and 5
		 * px below northc, or 5 px below the top when northc is null; a container without a
		 * SpringLayout causes a ClassCastException.
		 */
		Component addRowComponent(Container c, Component cmp, Component northc) {
			SpringLayout sl = ((SpringLayout)c.getLayout());
			sl.putConstraint(SpringLayout.EAST, cmp, -5, SpringLayout.EAST, c);
			sl.putConstraint(SpringLayout.WEST, cmp, 5, SpringLayout.WEST, c);
			if (northc != null) sl.putConstraint(SpringLayout.NORTH, cmp, 5, SpringLayout.SOUTH, northc); else
			sl.putConstraint(SpringLayout.NORTH, cmp, 5, SpringLayout.NORTH, c);
			c.add(cmp);
			return cmp;
		}
		/**
		 * Places a label row with the component row under it, and returns the component so the
		 * next row stacks beneath that.
		 */
		Component addRowComponent(Container c, String label, Component cmp, Component northc) {
			northc = addRowComponent(c, new JLabel(label), northc);
			northc = addRowComponent(c, cmp, northc);
			return northc;
		}
		/**
		 * Anchors cmp below the last child of c, so rows stack in the order they are added; an
		 * empty container puts it at the top.
		 */
		Component addRowComponent(Container c, Component cmp) {
			Component northc = null;
			if (c.getComponentCount() > 0) northc = c.getComponent(c.getComponentCount()-1);
			return addRowComponent(c, cmp, northc);
		}
		/**
		 * By default this adds one icon-only tab holding getDefaultPanel(); subclasses override it
		 * to add more tabs.
		 */
		protected void addPropertyTabs(JTabbedPane tab) {
			tab.addTab("", GEApp.loadIcon("prop.png"), getDefaultPanel());
		}
		public void actionPerformed(ActionEvent e) { }
		public void focusGained(FocusEvent evt) { }
		public void focusLost(FocusEvent evt) { }
		public Container getAspectPanel() {
			return new JPanel();
		}
	}
	public static class NoPropertyPanel extends PropertyPanel {
		GEObject m_obj = null;
		public NoPropertyPanel(GEObject o) {
			m_obj = o;
		}
		public GEObject getObject() {
			return m_obj;
		}
		public Container getDefaultPanel() {
			JPanel pnl = new JPanel();
			pnl.setLayout(new BorderLayout());
			pnl.add(new JLabel("No properties available", SwingConstants.CENTER), BorderLayout.CENTER);
			return pnl; 
		}
	}
	protected boolean m_selected = false;
	protected Point m_dragPoint;
	protected PreferredColor m_foreColor = defForeColor;
	protected PreferredColor m_fillColor = defFillColor;
	protected BasicStroke m_stroke = null;
	protected boolean m_allow_dragging = true;
	protected XmlNode m_prop = new XmlNode();
	public static int GRID_SIZE = 5;
	public static boolean AutomaticGoalCreation = true;
	protected boolean m_lock = false;
	public GEObject() { }
	/**
	 * With AutomaticGoalCreation off, no data model is created. The method returns this so it can
	 * be chained after the constructor.
	 */
	public GEObject init() {
		if (AutomaticGoalCreation) {
			setData(createData());
			if (getData() != null) GEApp.getDocument().add(getData());
		}
		return this;
	}
	public void setId(int id) {
		guid = id;
	}
	public int getId() {
		return guid;
	}
	public GEDataModel createData() {
		return null;
	}
	public GEDataModel getData() {
		return null;
	}
	public void setData(GEDataModel data) {
	}
	public XmlNode property(String key) {
		return m_prop.item(key);
	}
	public XmlNode createDescriptor() {
		return new XmlNode("OBJECT");
	}
	public XmlNode getDescriptor() {
		// A fresh descriptor is built on every call.
		return createDescriptor();
	}
	public void print(Graphics2D g, GEPrintInfo pi) {
	}
	public void setDescriptor(XmlNode nd) {
	}
	/**
	 * The four numbers print with no separators, so x=10, y=20, w=30, h=40 prints as "10203040".
	 */
	public void report() {
		System.out.print(getClass().getName());
		System.out.print(": ");
		System.out.print(getX());
		System.out.print(getY());
		System.out.print(getWidth());
		System.out.print(getHeight());
		System.out.println();
	}
	public boolean isSelected() { return m_selected; }
	public boolean isFocused() { 
		// An object counts as focused only when it is the view's current selection; it is false
		// when it has no view.
		if (getView() == null) return false;
		return getView().getSelection() == this; 
	}
	public boolean isLocked() { return m_lock; }
	public void lock(boolean b) { m_lock = b; }
	public Color getForeColor() {
		// A selected object reports red whatever colour is stored; use getPreferredForeColor to
		// read the stored colour.
		if (m_selected) return Color.RED;
		return m_foreColor.getColor();
	}
	public void setForeColor(Color c) {
		m_foreColor = new PreferredColor(c);
	}
	public void setForeColor(PreferredColor c) {
		m_foreColor = c;
	}
	public void setFillColor(PreferredColor c) {
		m_fillColor = c;
	}
	public void setFillColor(Color c) {
		m_fillColor = new PreferredColor(c);
	}
	public PreferredColor getPreferredForeColor() {
		return m_foreColor;
	}
	public PreferredColor getPreferredFillColor() {
		return m_fillColor;
	}
	public Color getFillColor() {
		return m_fillColor.getColor();
	}
	void evtSelected() { setSelectedStatus(true); }
	void evtUnselected() { setSelectedStatus(false); }
	//----[ Grid support ]--------------------------------------------------------
	public int snapToGrid(int v) {
		// Integer division truncates toward zero, so with GRID_SIZE 5 the value 13 becomes 10 and
		// -13 becomes -10. A GRID_SIZE of 0 throws ArithmeticException.
		return (v / GRID_SIZE) * GRID_SIZE;
	}
	public Point snapToGrid(Point p) {
		// Changes the given Point in place and returns the same instance.
		p.x = snapToGrid(p.x);
		p.y = snapToGrid(p.y);
		return p;
	}
	//-----------------------------------------------------------<Model support>
	public GEGraphEditor getView() {
		// Returns null when there is no parent, and throws ClassCastException when the parent is
		// not a GEGraphEditor.
		return (GEGraphEditor)getParent();
	}
	public boolean isZoomOn() {
		return getView().isZoomOn();
	}
	public void evtMouseEntered(MouseEvent e) { }
	public void evtMouseExited(MouseEvent e) { }
	//-----[ Dragging Support ]---------------------------------------------------
	public void evtMouseDragged(MouseEvent e) {
		if (!m_allow_dragging) return;
		if (m_dragPoint != null) {
			// The screen displacement is divided by the zoom to get model units. At zoom 2, moving
			// from x=100 to x=120 gives 20 * 0.5 = 10, which snaps to 10. m_dragPoint is reset
			// only after a move, so motion smaller than a grid step builds up until it reaches
			// one.
			Point np = snapToGrid(e.getPoint()); 
			int dx = snapToGrid((int)((np.x - m_dragPoint.x) * (1/getView().getZoom())));
			int dy = snapToGrid((int)((np.y - m_dragPoint.y) * (1/getView().getZoom())));
			if (dx != 0 | dy != 0) {
				move(snapToGrid(getX() + dx), snapToGrid(getY() + dy));
				m_dragPoint = snapToGrid(e.getPoint());
			}
		}
		// Scrolling, bounds checking, repainting and graphModified run on every drag event, even
		// when the object did not move.
		getView().scrollRectToVisible(new Rectangle((int)(getX() * getView().getZoom()), (int)(getY() * getView().getZoom()), (int)(getWidth() * getView().getZoom()), (int)(getHeight() * getView().getZoom())));
		getView().ensureBounds(this);
		getView().repaint(getX(), getY(), getWidth(), getHeight());
		graphModified();
	}
	public void allowDragging(boolean b) { m_allow_dragging = b; }
	public boolean isDraggingAllowed() { return m_allow_dragging; }
	/**
	 * Stores the snapped press point as the drag origin; dragged events move the object only after
	 * a press has set it.
	 */
	public void evtMousePressed(MouseEvent e)	{ m_dragPoint = snapToGrid(e.getPoint()); }
	/**
	 * Sets m_selected directly rather than through evtSelected, and repaints the whole parent so
	 * the red fore colour appears.
	 */
	public void evtMouseReleased(MouseEvent e)	{ m_selected = true; getParent().repaint(); }
	//-----------------------------------------------------<Event processing>
	public void evtCreated() { }
	public void evtDestroyed() { }
	public void evtAddObject(GEObject o) { }
	public void evtTimeElapsed(ObjectTimer timer, Object data) { }
	public void removeSelf() { getView().remove(this); }
	PropertyPanel getPropertiesPanel() { return null; }
	public void exportTo(FileWriter file) {
		
	}
	public void setSelectedStatus(boolean b) {
		m_selected = b;
	}
	public boolean getSelectedStatus() {
		return m_selected;
	}
	public GEDataModel getDataModel() {
		return null;
	}
	public void evtGroupDragged(Point delta) {
		// Applies the delta as given, with no grid snapping and no zoom scaling.
		move(getX() + delta.x, getY() + delta.y);
	}
	public boolean canHaveFocus() {
		return false;
	}
	public void graphModified() {
		// Needs a GEGraphEditor parent, because getView() casts getParent().
		getView().graphModified();
	}
	public GEPageTooltip getTooltip() {
		return getView().getTooltip();
	}
 }
