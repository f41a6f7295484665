package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class GENode extends GEObject implements GEMoveable {
	static class DefaultDataModel extends GEDataModel {
		/**
		 * Holds the guids of related relation data models as Integer values. addRelation keeps
		 * each guid at most once.
		 */
		protected ArrayList m_relations = new ArrayList();

		public void addRelation(GEDataModel dm) {
			// Only relation data models are recorded. Any other model is ignored without error.
			if (!(dm instanceof GERelation.DataModel))
				return;
			Integer id = new Integer(dm.getGuid());
			if (m_relations.contains(id))
				return;
			m_relations.add(new Integer(dm.getGuid()));
		}

		public void removeRelation(GEDataModel dm) {
			m_relations.remove(new Integer(dm.getGuid()));
		}
		
		/**
		 * ArrayList.remove(Object) is called with an Integer wrapper, so this removes the entry
		 * whose value equals the guid. Passing the bare int would pick remove(int) and delete by
		 * position instead.
		 */
		public void removeRelation(int id) {
			m_relations.remove(new Integer(id));
		}

		/**
		 * Returns the live list, so changes by the caller alter this model's relations.
		 */
		public ArrayList enumRelations() {
			return m_relations;
		}

		public void addFilter(ModelFilter mf, boolean remove) {
			if (remove) {
				m_modelFilters.remove(mf);
			} else if (!m_modelFilters.contains(mf))
				m_modelFilters.add(mf);

		}

	}

	static class GUI {

		static class Label extends JLabel {

			public Label() {
				super();
				init(null);
			}

			/**
			 * Shows "-" when no goal is found for the id.
			 */
			public Label(int id) {
				super();
				init((GENode.DefaultDataModel) GEApp.getDocument().findGoal(id));
			}

			public Label(GENode node) {
				super();
				init((GENode.DefaultDataModel) node.getData());
			}

			protected void init(GENode.DefaultDataModel node) {
				setOpaque(true);
				setBackground(Color.WHITE);
				setBorder(BorderFactory.createLoweredBevelBorder());
				if (node != null)
					setText(node.getCaption());
				else
					setText("-");
			}
		}
	}

	protected Font m_font = new Font("Arial", 0, 14);
	protected ArrayList m_connectors = new ArrayList();// GERelation.Connector
	protected GETrackList m_handles;
	protected boolean m_lockResizing;
	protected AttributedString m_attributedString;
	private Rectangle m_rect;
	public static final PropertiesPanel propPage = new PropertiesPanel();
	static final String opLabel[] = { "AND", "OR" };
	public static boolean ShowSolverValues;
	public static final int objetTypeNODE = 1;
	public static Color COLOR_DARK_GREEN = new Color(0, 88, 0);
	public static Color COLOR_LINKED_NODE = new Color(255, 221, 221);

	public GENode() {
		m_handles = new GETrackList();
		m_lockResizing = true;
		m_rect = new Rectangle();
		init();
	}

	/**
	 * The last two arguments are right and bottom coordinates, not a size. For example, (10, 20,
	 * 110, 80) gives width 100 and height 60.
	 */
	public GENode(int x, int y, int w, int h) {
		m_handles = new GETrackList();
		m_lockResizing = true;
		m_rect = new Rectangle();
		setBounds(x, y, w - x, h - y);
	}

	public GENode(int id) {
		m_handles = new GETrackList();
		m_lockResizing = true;
		m_rect = new Rectangle();
		init();
	}

	public GENode(int id, int x, int y, int w, int h) {
		m_handles = new GETrackList();
		m_lockResizing = true;
		m_rect = new Rectangle();
		setBounds(x, y, w - x, h - y);
	}

	public GEObject init() {
		return super.init();
	}

	public GEDataModel createData() {
		return new GEDataModel();
	}

	public boolean is(Class c) {
		return false;
	}

	public GEDataModel getData() {
		return null;
	}

	public void setData(GEDataModel data) {
	}

	public GERelation.Connector getConnector(int idx) {
		return (GERelation.Connector) m_connectors.get(idx);
	}

	/**
	 * Compares by reference with the default color object, not by color value.
	 */
	public boolean isForeColorAuto() {
		return m_foreColor == defForeColor;
	}

	public boolean isFillColorAuto() {
		return m_fillColor == defFillColor;
	}

	public ArrayList getConnectors() {
		return m_connectors;
	}

	/**
	 * Direction is decided by node identity against the connector's start and end.
	 */
	public ArrayList enumOutgoingConnectors() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_connectors.size(); i++) {
			GERelation.Connector cn = getConnector(i);
			if (cn.startg == this)
				list.add(cn);
		}

		return list;
	}

	public ArrayList enumIncomingConnectors() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_connectors.size(); i++) {
			GERelation.Connector cn = getConnector(i);
			if (cn.endg == this)
				list.add(cn);
		}

		return list;
	}

	public Color getFillColor() {
		return m_fillColor.getColor();
	}

	public Color getForeColor() {
		return m_foreColor.getColor();
	}

	public void lockResizing(boolean l) {
		m_lockResizing = l;
	}

	public boolean lockResizing() {
		return m_lockResizing;
	}

	public XmlNode createDescriptor() {
		return new XmlNode("NODE");
	}

	public XmlNode getDescriptor() {
		XmlNode n = super.getDescriptor();
		XmlNode nobj = n.add(new XmlNode("BOUNDS"));
		nobj.add("X", getX());
		nobj.add("Y", getY());
		nobj.add("W", getWidth());
		nobj.add("H", getHeight());
		nobj = n.add(new XmlNode("COLOR"));
		nobj.add("FOREGROUND", getForeColor().getRGB());
		nobj.add("BACKGROUND", getFillColor().getRGB());
		n.add("VISIBLE", isVisible());
		// The DATA entry is left out when getData() returns null, as it does in this class.
		try {
			n.add("DATA", getData().getGuid());
		} catch (NullPointerException npe) {
		}
		n.add("ID", getId());
		n.add("LOCKRESIZE", lockResizing());
		return n;
	}

	/**
	 * Missing entries fall back to X=0, Y=0, W=100, H=60, unlocked resizing and visible. The data
	 * model is looked up by guid and attached before the bounds are applied.
	 */
	public void setDescriptor(XmlNode n) {
		setId(n.item("ID").getInt());
		GEDataModel dm = GEApp.getDocument().findGoalByUid(
				n.item("DATA").getInt(0));
		if (dm != null)
			setData(dm);
		XmlNode nobj = n.item("BOUNDS");
		if (nobj.exists())
			setBounds(nobj.item("X").getInt(0), nobj.item("Y").getInt(0), nobj
					.item("W").getInt(100), nobj.item("H").getInt(60));
		lockResizing(n.item("LOCKRESIZE").getBoolean(false));
		setVisible(n.item("VISIBLE").getBoolean(true));
	}

	/**
	 * point is an offset, not a position. Connectors are told about the drag only after the node
	 * has moved.
	 */
	public void evtGroupDragged(Point point) {
		move(getX() + point.x, getY() + point.y);
		for (int i = 0; i < m_connectors.size(); i++)
			((GERelation.Connector) m_connectors.get(i)).evtNodeDragged(this);

	}

	public void evtHandleMoved(GEHandle handle, MouseEvent event) {
		// Handles on the left or top edge shift the origin by the delta and shrink the size by the
		// same amount, so the opposite edge stays in place.
		switch (handle.mnemonic) {
		case 0:
			setBounds(getX() + handle.deltaX(), getY() + handle.deltaY(),
					getWidth() - handle.deltaX(), getHeight() - handle.deltaY());
			break;

		case 1:
			setBounds(getX(), getY() + handle.deltaY(), getWidth(), getHeight()
					- handle.deltaY());
			break;

		case 2:
			setBounds(getX(), getY() + handle.deltaY(),
					getWidth() + handle.deltaX(), getHeight() - handle.deltaY());
			break;

		case 3:
			setBounds(getX() + handle.deltaX(), getY(), getWidth()
					- handle.deltaX(), getHeight());
			break;

		case 4:
			setBounds(getX(), getY(), getWidth() + handle.deltaX(),
					getHeight());
			break;

		case 5:
			setBounds(getX() + handle.deltaX(), getY(), getWidth()
					- handle.deltaX(), getHeight() + handle.deltaY());
			break;

		case 6:
			setBounds(getX(), getY(), getWidth(), getHeight() + handle.deltaY());
			break;

		case 7:
			setBounds(getX(), getY(), getWidth() + handle.deltaX(),
					getHeight() + handle.deltaY());
			break;
		}
		// When the size is clamped, the event point is moved back by the handle delta, so the
		// rejected part of the drag does not pile up in later deltas.
		if (lockResizing()) {
			if (getWidth() < getMinimalWidth()) {
				setSize(getMinimalWidth(), getHeight());
				event.translatePoint(-handle.deltaX(), 0);
			}
			if (getHeight() < getMinimalHeight()) {
				setSize(getWidth(), getMinimalHeight());
				event.translatePoint(0, -handle.deltaY());
			}
		}
		recalc();
	}

	public void evtMouseDragged(MouseEvent event) {
		super.evtMouseDragged(event);
		recalc();
	}

	public void evtMouseEntered(MouseEvent event) {
		showTooltip();
	}

	protected void showTooltip() {
		if (getDescription().length() < 1)
			return;
		GEPageTooltip tooltip = getView().getTooltip();
		tooltip.setText(getDescription());
		// The tooltip is 150 by 50 and is anchored at the horizontal center, 5 px above the bottom
		// edge.
		tooltip.setBounds(getX() + getWidth() / 2, getY() + getHeight() - 5,
				150, 50);
		tooltip.show();
	}

	public void evtMouseExited(MouseEvent event) {
		if (getView() == null) {
		}
		GEPageTooltip tooltip = getView().getTooltip();
		if (tooltip != null)
			tooltip.hide();
	}

	public void evtMousePressed(MouseEvent event) {
		super.evtMousePressed(event);
		if (getDescription().length() < 1) {
			return;
		} else {
			getView().getTooltip().hide();
			return;
		}
	}

	/**
	 * Selects the whole caption field and focuses it, so typing replaces the caption of the node
	 * just clicked.
	 */
	public void evtMouseReleased(MouseEvent event) {
		PropertiesPanel pnl = (PropertiesPanel) GEApp.getFrame()
				.getSidePanel();
		pnl.txtCaption.setSelectionStart(0);
		pnl.txtCaption.setSelectionEnd(pnl.txtCaption.getText().length());
		pnl.txtCaption.requestFocus();
		super.evtMouseReleased(event);
		showTooltip();
	}

	/**
	 * Drops both the relation from the data model and the connector from this node.
	 * evtConnectorAdded only records the relation; the connector list is filled by addConnector.
	 */
	public void evtConnectorRemoved(GERelation.Connector cn) {
		((GENode.DefaultDataModel) getData()).removeRelation(cn.getRelation());
		m_connectors.remove(cn);
	}

	public void evtConnectorAdded(GERelation.Connector cn) {
		((GENode.DefaultDataModel) getData()).addRelation(cn.getData());
	}

	public void evtRelationTypeChanged(GERelation.Connector cn) {
	}

	/**
	 * asin gives an angle from -90 to 90 degrees, and it is mirrored to 180 minus that angle when
	 * the end lies to the right. For example, (0,0) to (10,0) yields 180, while (0,0) to (-10,0)
	 * yields 0.
	 */
	int calcAngle(int startX, int startY, int endX, int endY) {
		double dx = endX - startX;
		double dy = endY - startY;
		double sin = dy / Math.sqrt(dx * dx + dy * dy);
		int ang = (int) Math.toDegrees(Math.asin(sin));
		if (dx > 0.0D)
			ang = 180 - ang;
		return ang;
	}

	protected void render(Graphics2D g, Rectangle area) {
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, getWidth(), getHeight());
		g.drawLine(0, 0, getWidth(), getHeight());
		g.drawLine(getWidth(), 0, 0, getHeight());
	}

	/**
	 * The target rectangle is offset by the print area origin and scaled by the zoom.
	 */
	public void print(Graphics2D g, GEPrintInfo printInfo) {
		render(g, new Rectangle(getX() - printInfo.area.x, getY()
				- printInfo.area.y, (int) (getWidth() * printInfo.zoom),
				(int) (getHeight() * printInfo.zoom)));
	}

	public void paint(Graphics g) {
		render((Graphics2D) g, new Rectangle(0, 0, getWidth(), getHeight()));
	}

	void drawCaption(Graphics2D g2, AttributedString str, Rectangle textRect) {
		AttributedCharacterIterator iterator = str.getIterator();
		int paragraphStart = iterator.getBeginIndex();
		int paragraphEnd = iterator.getEndIndex();
		LineBreakMeasurer measurer = new LineBreakMeasurer(iterator, g2
				.getFontRenderContext());
		Dimension d = textRect.getSize();
		float x = 0.0F;
		float y = 0.0F;
		// Lines wrap 10 px narrower than the box. A width of 100 wraps at 90.
		float wrap = (float) d.width - 10F;
		int h = 0;
		int lineCount = 0;
		measurer.setPosition(paragraphStart);
		// first pass measures the total text height for vertical centering
		do {
			if (measurer.getPosition() >= paragraphEnd)
				break;
			TextLayout preLayout = measurer.nextLayout(wrap);
			h += preLayout.getAscent();
			lineCount++;
		} while (true);
		// The second pass centers each line horizontally on the box width. It shifts the whole
		// block up by half the summed ascent h so that the text sits vertically centered.
		measurer.setPosition(0);
		do {
			if (measurer.getPosition() >= paragraphEnd)
				break;
			TextLayout layout = measurer.nextLayout(wrap);
			y += layout.getAscent();
			float dx = (wrap - layout.getAdvance()) / 2.0F;
			layout
					.draw(g2, (float) (x + d.width / 2)
							- (layout.getAdvance() / 2F),
							(float) (y + d.height / 2) - (h / 2)
									- layout.getDescent());
			y += layout.getDescent() + layout.getLeading();
		} while (true);
	}

	/**
	 * A connector is shown only when this node is made visible and its other end is visible. Its
	 * line is recalculated first so that it matches the current positions. Hiding the node hides
	 * every connector.
	 */
	public void setVisible(boolean b, boolean bConnectors) {
		setVisible(b);
		if (bConnectors)
			for (int i = 0; i < m_connectors.size(); i++) {
				GERelation.Connector cn = (GERelation.Connector) m_connectors.get(i);
				boolean bEndVisible = true;
				if (cn.endg != this)
					bEndVisible = cn.endg.isVisible();
				if (cn.startg != this)
					bEndVisible = cn.startg.isVisible();
				if (b && bEndVisible) {
					cn.recalcLine();
					cn.setVisible(true);
				}
				if (!b)
					cn.setVisible(false);
			}

	}

	/**
	 * Keeps m_rect's size in step with the component after every resize or drag.
	 */
	void recalc() {
		for (int i = 0; i < m_connectors.size(); i++) {
			getView().ensureBounds(getX() + getWidth(), getY() + getHeight());
			((GERelation.Connector) m_connectors.get(i)).evtNodeDragged(this);
		}

		m_rect.width = getWidth();
		m_rect.height = getHeight();
	}

	public boolean canHaveFocus() {
		return true;
	}

	public void addConnector(GERelation.Connector cn) {
		m_connectors.add(cn);
	}

	public void addConnector(GERelation.Connector cn, boolean b) {
		m_connectors.add(cn);
	}

	public boolean hasIncomingConnectors() {
		for (int i = 0; i < m_connectors.size(); i++) {
			GERelation.Connector cn = (GERelation.Connector) m_connectors.get(i);
			// Matching is by data guid, not by node identity, so getData() must not be null for
			// this node or for the connector ends.
			if (cn.endg != null && getData().getGuid() == cn.endg.getData().getGuid())
				return true;
		}

		return false;
	}

	public boolean hasOutgoingConnectors() {
		for (int i = 0; i < m_connectors.size(); i++) {
			GERelation.Connector cn = (GERelation.Connector) m_connectors.get(i);
			if (getData().getGuid() == cn.startg.getData().getGuid())
				return true;
		}

		return false;
	}

	public boolean hasVisibleConnectors() {
		for (int i = 0; i < m_connectors.size(); i++) {
			if (((GERelation.Connector) m_connectors.get(i)).isVisible())
				return true;
		}

		return false;
	}

	public Shape getShape() {
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	/**
	 * When bInData is true, the data model is also removed from the document.
	 */
	public void removeSelf(boolean bInData) {
		if (bInData)
			GEApp.getDocument().remove(getData());
		if (m_handles.list.size() > 0)
			m_handles.clear();
		// each removal drops the connector from the list, so always take the first one
		for (int i = m_connectors.size(); i > 0; i--)
			((GERelation.Connector) m_connectors.get(0)).evtNodeRemoved(this);

		super.removeSelf();
	}

	public void removeSelf() {
		removeSelf(false);
	}

	/**
	 * Nothing changes when there is no data model, including the attributed string used for
	 * drawing.
	 */
	public void setCaption(String str) {
		if (getData() != null) {
			getData().setCaption(str);
			// An empty caption is stored as a single space, because an attribute cannot be added
			// to a zero-length AttributedString.
			m_attributedString = new AttributedString(str.length() > 0 ? str
					: " ");
			m_attributedString.addAttribute(TextAttribute.FAMILY, "Helvetica");
		}
	}

	/**
	 * Returns an empty string when getData() fails, for example when it is null. showTooltip
	 * relies on this.
	 */
	public String getCaption() {
		try {
			return getData().getCaption();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	public String getDescription() {
		try {
			return getData().getDescription();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	public void setDescription(String description) {
		if (getData() != null)
			getData().setDescription(description);
	}

	void collapse() {
	}

	boolean isCollapsed() {
		return false;
	}

	void expand() {
	}

	public int getMinimalWidth() {
		return 0;
	}

	public int getMinimalHeight() {
		return 0;
	}

	public GEObject.PropertyPanel getPropertiesPanel() {
		return (new PropertiesPanel(this)).getComponent();
	}

	void evtSelected() {
		super.evtSelected();
		showHandles();
	}

	void evtUnselected() {
		super.evtUnselected();
		hideHandles();
	}

	void showHandles() {
		m_handles.setTarget(this);
		m_handles.setParent(getView());
		// The cursor constants give diagonal resize cursors at the corners and vertical ones at
		// the top and bottom middles. Both side handles use the east-resize cursor.
		m_handles.addHandle(0, getX(), getY()).setCursor(
				Cursor.getPredefinedCursor(6));
		m_handles.addHandle(1, getX() + getWidth() / 2, getY()).setCursor(
				Cursor.getPredefinedCursor(8));
		m_handles.addHandle(2, getX() + getWidth(), getY()).setCursor(
				Cursor.getPredefinedCursor(7));
		m_handles.addHandle(3, getX(), getY() + getHeight() / 2).setCursor(
				Cursor.getPredefinedCursor(11));
		m_handles.addHandle(4, getX() + getWidth(), getY() + getHeight() / 2)
				.setCursor(Cursor.getPredefinedCursor(11));
		m_handles.addHandle(5, getX(), getY() + getHeight()).setCursor(
				Cursor.getPredefinedCursor(4));
		m_handles.addHandle(6, getX() + getWidth() / 2, getY() + getHeight())
				.setCursor(Cursor.getPredefinedCursor(9));
		m_handles.addHandle(7, getX() + getWidth(), getY() + getHeight())
				.setCursor(Cursor.getPredefinedCursor(5));
	}

	void hideHandles() {
		m_handles.clear();
	}

	/**
	 * Width and height are raised to at least 30 before snapping to the grid, so a node never
	 * shrinks below that size here.
	 */
	public void setBounds(int x, int y, int w, int h) {
		if (w < 30)
			w = 30;
		if (h < 30)
			h = 30;
		x = snapToGrid(x);
		y = snapToGrid(y);
		w = snapToGrid(w);
		h = snapToGrid(h);
		reshape(x, y, w, h);
		// Handle indices must match the positions in showHandles: 0 to 2 run along the top from
		// left to right, 3 and 4 are the middle of the left and right edges, and 5 to 7 run along
		// the bottom. evtHandleMoved depends on the same numbering.
		if (isSelected() && m_handles.list.size() > 0) {
			m_handles.getHendle(0).setPoint(x, y);
			m_handles.getHendle(1).setPoint(x + w / 2, y);
			m_handles.getHendle(2).setPoint(x + w, y);
			m_handles.getHendle(3).setPoint(x, y + h / 2);
			m_handles.getHendle(4).setPoint(x + w, y + h / 2);
			m_handles.getHendle(5).setPoint(x, y + h);
			m_handles.getHendle(6).setPoint(x + w / 2, y + h);
			m_handles.getHendle(7).setPoint(x + w, y + h);
		}
	}
	
	public static class PropertiesPanel extends GEObject.PropertyPanel
        implements FocusListener, ActionListener, YesNoAutoPanelListener
{

    public GEObject.PropertyPanel getComponent()
    {
        init(this);
        return (GEObject.PropertyPanel)this;
    }

    public GEObject getObject()
    {
        return node;
    }

    protected void init(Container parent)
    {
        parent.setLayout(new BorderLayout());
        parent.add(m_tab, "Center");
        addPropertyTabs(m_tab);
    }

    protected void addPropertyTabs(JTabbedPane tab)
    {
        tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop.png")), getDefaultPanel(), "Visual properties");
    }

    public Container getDefaultPanel()
    {
        JPanel pnl = new JPanel();
        initFor(pnl);
        return pnl;
    }

    Container initFor(Container parent)
    {
        Component panel = null;
        parent.setLayout(new SpringLayout());
        Color c[] = {
            new Color(16764108), new Color(13434828), new Color(0xccccff), new Color(0xffffcc)
        };
        // When several items are passed selected=true, the one added last stays selected.
        addComboBoxItem(cmbForeColor, "[auto]", -1, true);
        addComboBoxItem(cmbForeColor, "Current", node.getForeColor().getRGB(), node.getPreferredForeColor() != GEObject.defForeColor && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Black", Color.BLACK.getRGB(), node.getForeColor().getRGB() == Color.BLACK.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Grey", Color.GRAY.getRGB(), node.getForeColor().getRGB() == Color.GRAY.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Yellow", Color.yellow.getRGB(), node.getForeColor().getRGB() == Color.yellow.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Red", Color.red.getRGB(), node.getForeColor().getRGB() == Color.red.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Green", Color.green.getRGB(), node.getForeColor().getRGB() == Color.green.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Blue", Color.blue.getRGB(), node.getForeColor().getRGB() == Color.blue.getRGB() && !node.isForeColorAuto());
        addComboBoxItem(cmbForeColor, "Dark red", 0x800000, node.getForeColor().getRGB() == 0x800000 && !node.isForeColorAuto());
        // The value -1 marks the "[auto]" entry.
        addComboBoxItem(cmbFillColor, "[auto]", -1, node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Grey", Color.LIGHT_GRAY.getRGB(), node.getFillColor().getRGB() == Color.LIGHT_GRAY.getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "White", Color.WHITE.getRGB(), node.getFillColor().getRGB() == Color.WHITE.getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Yellow", c[3].getRGB(), node.getFillColor().getRGB() == c[3].getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Red", c[0].getRGB(), node.getFillColor().getRGB() == c[0].getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Green", c[1].getRGB(), node.getFillColor().getRGB() == c[1].getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Blue", c[2].getRGB(), node.getFillColor().getRGB() == c[2].getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Light grey", 0xeeeeee, node.getFillColor().getRGB() == (new Color(0xeeeeee)).getRGB() && !node.isFillColorAuto());
        chkLockResizing.setSelected(node.lockResizing());
        panel = addRowComponent(parent, "Contour color:", cmbForeColor, panel);
        panel = addRowComponent(parent, "Fill color:", cmbFillColor, panel);
        panel = addRowComponent(parent, chkLockResizing);
        cmbForeColor.addActionListener(this);
        cmbFillColor.addActionListener(this);
        cmbForeColor.setRenderer(new GECellRenderer());
        cmbFillColor.setRenderer(new GECellRenderer());
        txtDesc.setRows(10);
        txtDesc.setText(node.getDescription());
        txtDesc.addFocusListener(this);
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(txtDesc);
        panel = addRowComponent(parent, "Description:", sp, panel);
        txtDesc.setAutoscrolls(true);
        txtDesc.setLineWrap(true);
        txtDesc.setWrapStyleWord(true);
        chkLockResizing.addActionListener(this);
        return parent;
    }

    public void optionChanged(YesNoAutoPanel panel)
    {
    }

    JComboBox addComboBox(Container parent, String caption, JComboBox cmb, Component top)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = 1;
        c.anchor = 17;
        c.gridwidth = 0;
        c.weightx = 100D;
        Component panel = addRowComponent(parent, new JLabel(caption), top);
        panel = addRowComponent(parent, cmb, panel);
        cmb.addActionListener(this);
        return cmb;
    }

    ComboBoxItem addComboBoxItem(JComboBox cmb, String title, int color, boolean selected)
    {
        ComboBoxItem cmbi = new ComboBoxItem(title, color);
        cmb.addItem(cmbi);
        if(selected)
            cmb.setSelectedItem(cmbi);
        return cmbi;
    }

    class UpdateAllCaptions implements GEGraphEditor.ForeachObject
    {
        public void doAction(GEObject object)
        {
            if(!GENode.class.isAssignableFrom(object.getClass()))
                return;
            ((GENode)object).setCaption(object.getData().getCaption());
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == txtCaption)
        {
            String str = ((JTextField)e.getSource()).getText();
            GEDataModel dm = GEApp.getDocument().findNodeByCaption(str);
            // every other caption event only repaints the view
            if(!boh)
            {
                boh = true;
                node.getView().repaint();
                return;
            }
            boh = false;
            if(!GEApp.getConf().shortcuts.datalogUseIds().getBoolean(false))
            {
                String valids = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890_ ";
                for(int i = 0; i < str.length(); i++)
                {
                    if(str.charAt(i) > '\u0100' || valids.indexOf(str.charAt(i)) != -1)
                        continue;
                    // The dialog is yes/no/cancel. No or cancel aborts the rename, and yes goes on
                    // checking the remaining characters.
                    int r = JOptionPane.showConfirmDialog(GEApp.getFrame(), (new StringBuffer()).append("Character '").append(str.charAt(i)).append("': a node label can only contain\nletters [a-z], numbers, spaces an the underscore character [_] ").append("Continue anyway?").toString(), "Label format warning", 1);
                    switch(r)
                    {
                    case 2:
                    case 1:
                        return;
                    }
                }

            }
            // The caption is taken without asking when no node has it or when the match is this
            // node's own data.
            if((dm == null) | (dm == node.getData()))
            {
                node.setCaption(str);
                // All nodes rebuild their drawn caption from their data after any rename.
                GEApp.getWorkspace().foreach(GENode.class, new UpdateAllCaptions());
                revalidate();
            } else
            {
                boh = false;
                int r = JOptionPane.showConfirmDialog(GEApp.getFrame(), (new StringBuffer()).append("A node called '").append(str).append("' already exists.\nContinue anyway?").toString(), "ST-Tool", 1);
                switch(r)
                {
                // Only yes (0) applies the duplicate caption.
                case 0:
                    node.setCaption(str);
                    GEApp.getWorkspace().foreach(GENode.class, new UpdateAllCaptions());
                    revalidate();
                    break;
                }
            }
        }
        if(e.getSource() == chkLockResizing)
            node.lockResizing(((JCheckBox)e.getSource()).isSelected());
        // Runs after every action, including color combo changes.
        GEApp.getFrame().getView().evtRefresh();
    }

    /**
     * Appends " {start caption}" from the first incoming composition connector. For example, "Pay"
     * becomes "Pay {Order}". Returns null when that name is already taken or when no such
     * connector exists.
     */
    protected String findFriendlyUName(GEDataModel dm, String base)
    {
        for(int i = 0; i < node.m_connectors.size(); i++)
        {
            GERelation.Connector cn = (GERelation.Connector)node.m_connectors.get(i);
            if(cn.getData() instanceof GERelation.DataModel.Composition && cn.endg == node)
            {
                base = (new StringBuffer()).append(base).append(" {").append(cn.startg.getCaption()).append("}").toString();
                return GEApp.getDocument().findNodeByCaption(base) == null ? base : null;
            }
        }

        return null;
    }

    public void focusGained(FocusEvent e)
    {
    }

    /**
     * The description is saved only when the text area loses focus, not on each keystroke.
     */
    public void focusLost(FocusEvent e)
    {
        if(e.getSource() == txtDesc)
            node.setDescription(((JTextArea)e.getSource()).getText());
    }

    GENode node;
    JComboBox cmbFillColor;
    JComboBox cmbForeColor;
    JTextArea txtDesc;
    JTextField txtCaption;
    JCheckBox chkLockResizing;
    protected boolean boh;

    PropertiesPanel()
    {
        cmbFillColor = new JComboBox();
        cmbForeColor = new JComboBox();
        txtDesc = new JTextArea();
        txtCaption = new JTextField();
        chkLockResizing = new JCheckBox("Lock resizing");
        boh = true;
    }

    PropertiesPanel(GENode node)
    {
        cmbFillColor = new JComboBox();
        cmbForeColor = new JComboBox();
        txtDesc = new JTextArea();
        txtCaption = new JTextField();
        chkLockResizing = new JCheckBox("Lock resizing");
        boh = true;
        this.node = node;
    }
}
	
}
