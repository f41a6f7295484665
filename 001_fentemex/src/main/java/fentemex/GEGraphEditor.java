/*
 * Hosts diagram objects as child components and turns mouse input into selection, object
 * insertion, group selection and hand scrolling. The constructor enables mouse events, which
 * processMouseEvent and processMouseMotionEvent route to the evt* handlers. In edit mode a press
 * picks the object under the point (divided by zoom), then forwards the press, drag and release to
 * it. A pending insert started by beginInsert makes the next press create a node or relation from
 * m_insModel, and endInsert clears it. Paint order is the child index, with index 0 in front;
 * getXml and purgeData tie the children to the document's data models.
 */
package fentemex;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JViewport;

public class GEGraphEditor extends GEGraphContainer {
	/**
	 * Values for m_mode: edit forwards mouse events to objects, hand scrolls the enclosing
	 * viewport.
	 */
	private static final int MODE_EDIT = 0;
	private static final int MODE_HAND = 1;

	/**
	 * Receives forwarded mouse events and may be an object that cannot take focus.
	 */
	protected GEObject   m_selected_object      = null;
	/**
	 * Last selected object that can take focus; deletion and the properties panel act on it.
	 */
	protected GEObject   m_active_object        = null;
	/**
	 * Object last under the mouse, kept so enter and exit events fire only when it changes.
	 */
	protected GEObject   m_pointed_object       = null;
	/**
	 * Tool model of a pending insert, non-null between beginInsert and endInsert.
	 */
	protected GEToolModel m_insModel             = null;
	protected int         m_mode                 = MODE_EDIT; 

	GEPageTooltip m_tooltip                      = new GEPageTooltip("");
	/**
	 * GraphChangeListener instances without duplicates, called in registration order by
	 * fireChangedEvent.
	 */
	ArrayList     m_evtChanged                   = new ArrayList();
	boolean	      m_scrolling                    = false;
	/**
	 * Press point in component coordinates, used as the origin of hand-scroll drag deltas.
	 */
	private Point m_dragAnchor;

	interface ForeachObject {
		public void doAction(GEObject node);
	}

	/**
	 * Calls cb for each child that is an instance of type, front to back; each child is cast to
	 * GEObject before the type test, so all children must be GEObjects.
	 */
	public void foreach(Class type, ForeachObject cb) {
		// go through list of objects
		for(int i = 0, c = getComponentCount(); i < c; i++) {
			GEObject o = (GEObject)getComponent(i);
			if(type.isInstance(o)) {
				cb.doAction(o);
			}
		}
	}

	public GEGraphEditor() {
		super();
		// enable inner mouse events
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);           //Mouse Button events
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);    //Mouse Motion events
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);       //Component events
	}

	/**
	 * Builds a DIAGRAM node named after the document's graph with one descriptor per distinct data
	 * model, since several children can return the same model. A model whose descriptor is null is
	 * not marked as written, so later children sharing it ask again.
	 */
	public XmlNode getXml() {
		Map skip = new HashMap();

		XmlNode xml = new XmlNode("DIAGRAM");
		xml.setAttr("NAME", GEApp.getDocument().getGraph().getName());

		for(int i = 0; i < getComponentCount(); i++) {
			GEObject o = (GEObject)getComponent(i);
			GEDataModel dm = o.getData();
			// each data model is written only once
			if(dm != null && skip.containsKey(dm) == false) {
				XmlNode node = dm.getDescriptor();
				if(node != null) {
					xml.add(node);
					skip.put(dm, null);
				}
			}
		}
		return xml;
	}

	/**
	 * The background selection clears any current selection; the stored tool model makes the next
	 * left press in edit mode create an object.
	 */
	public void beginInsert(GEToolModel tm) {
		setSelection(getBgObject());
		repaint();
		m_insModel = tm;
		setMode(MODE_EDIT);
		setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	}

	public void endInsert() {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		m_insModel = null;
		GEApp.getFrame().endInsert();
		repaint();
	}

	/**
	 * Rebuilds the fixed base after clearing: a fresh tooltip and the background object re-made
	 * for this editor and sized to it. Both selection fields then point to the background, which
	 * later code assumes is never null.
	 */
	public void removeAll() {
		super.removeAll();

		m_tooltip = new GEPageTooltip("");
		add(m_tooltip);

		getBgObject().makeBkgndObject(this);
		getBgObject().show();
		getBgObject().resize(getWidth(), getHeight());
		m_selected_object = getBgObject();
		m_active_object = getBgObject();
	}

	/**
	 * Only when o can take focus do the old active object get evtUnselected, o become active with
	 * evtSelected, and the properties panel get replaced if showProp. Otherwise only
	 * m_selected_object changes.
	 */
	public void setSelection(GEObject o, boolean showProp) {
		if( o.canHaveFocus() ) m_active_object.evtUnselected();
		m_selected_object = o;
		if( o.canHaveFocus() ) {
			m_active_object = o;
			m_active_object.evtSelected();
			if(showProp) GEApp.getFrame().setPropView(m_active_object.getPropertiesPanel());
			repaint();
		}
	}

	public void setSelection(GEObject o) {
		setSelection(o, true);
	}

	public GEObject getSelection() {
		return m_selected_object;
	}

	/**
	 * The background object is never deleted and locked objects only raise an alert.
	 */
	public void selectionDelete() {
		if(m_active_object == getBgObject()) return;

		if(m_active_object.isLocked()) {
			GEApp.alert("Cannot delete this object: it's locked");
		}
		else {
			m_active_object.removeSelf();
			// Pointing the active field at the background first makes setSelection send any
			// evtUnselected to the background, not to the removed object.
			m_active_object = getBgObject();
			m_selected_object = m_active_object;
			setSelection(getBgObject());
			repaint();
		}
	}

	public GEObject getActiveObject() {
		return m_active_object;
	}

	public GEPageTooltip getTooltip() {
		if(m_tooltip == null) {
			m_tooltip = new GEPageTooltip("");
		}

		return m_tooltip;
	}

	public void snapToGrid(int _x, int _y) {
		int x = _x, y = _y;
		_x = (x / 15) * 15;
		_y = (y / 15) * 15;

	}

	/**
	 * Integer division truncates toward zero, so 17 gives 15 and -7 gives -5.
	 */
	public int snapToGrid(int v) {
		return (v / 5) * 5;
	}

	/**
	 * Changes p in place and returns the same point.
	 */
	public Point snapToGrid(Point p) {
		p.x = (p.x / 5) * 5;
		p.y = (p.y / 5) * 5;
		return p;
	}

	/**
	 * Union of all child bounds, which also takes in the origin because the starting rectangle
	 * sits at 0,0. Preferred size is 1.5 times that extent times zoom: children reaching x=400,
	 * y=200 at zoom 2 give 1200 by 600.
	 */
	public void recalcScrollbarsValues() {
		Rectangle r = new Rectangle();
		for(int i = 0; i < getComponentCount(); i++) {
			r.add(getComponent(i).getBounds());
		}
		setPreferredSize(new Dimension((int)(r.width * 1.5 * m_zoom), (int)(r.height * 1.5 *m_zoom)));
	}

	/**
	 * The rectangle arrives in zoomed screen units and is divided by zoom into model units; only
	 * children wholly inside it count. None does nothing and one without force is selected
	 * directly. Otherwise the found objects form a GEGroup and are each marked selected; a forced
	 * single is selected without the properties panel and scrolled into view.
	 */
	public void setMultipleSelectionBounds(int x1, int y1, int w, int h, boolean force) {
		Component[] c = getComponents();
		Rectangle r = new Rectangle((int)(x1 / m_zoom),(int)(y1 / m_zoom),(int)( w / m_zoom),(int)( h / m_zoom));
		ArrayList found = new ArrayList();
		for(int i = 0; i < c.length; i++) {
			if(r.contains(c[i].getBounds())) {
				found.add(c[i]);
			}
		}

		if(found.size() == 0) {
			return;
		}
		else if(found.size() == 1 && force == false) {
			setSelection((GEObject)found.get(0));
			return;
		}

		GEGroup grp = new GEGroup(this, found);

		for(int i = 0; i < found.size(); i++) {
			((GEObject)found.get(i)).setSelectedStatus(true);
		}

		if(found.size() == 1 && force == true) {
			setSelection(grp, false);
			scrollRectToVisible(grp.getBounds());
		}
		else {
			setSelection(grp);
		}

		repaint();
	}

	public void setMultipleSelectionBounds(int x1, int y1, int w, int h) {
		setMultipleSelectionBounds(x1, y1, w, h, false);
	}

	public void setMode(int m) {
		m_mode = m;
		switch(m_mode) {
			case MODE_EDIT:
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				break;
			case MODE_HAND:
				setCursor(getToolkit().createCustomCursor(
					getToolkit().getImage("hand.png"),
					new Point(0, 0),
					"hand arrow"
				));
			default:
				break;

		}
	}

	/**
	 * Returns the child index of obj, or -1 when it is not a child.
	 */
	protected int getZOrder(GEObject obj) {
		for(int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			
			if(c == obj) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * getZOrder runs after remove, so the index already accounts for o's removal and o lands just
	 * behind after.
	 */
	public void sendToBack(GEObject o, GEObject after) {
		remove(o);
		add(o, getZOrder(after) + 1);
	}

	/**
	 * o takes the index of before and so sits directly in front of it.
	 */
	public void bringToFront(GEObject o, GEObject before) {
		remove(o);
		add(o, getZOrder(before));
	}

	public void sendToBack(GEObject o) {
		remove(o);
		// A plain add puts o behind every object but in front of the meta objects at the back
		// (fields, the hidden tooltip, the page), which sendBackward does not pass either.
		add(o);
	}

	public void bringToFront(GEObject o) {
		remove(o);
		// Index 0 is painted on top.
		add(o, 0);
	}

	/**
	 * Swaps o one step back unless the next slot holds a meta object. With 5 children, z=2 moves
	 * to 3 but z=3 stays, because the last two slots are excluded.
	 */
	public void sendBackward(GEObject o) {
		int z = getZOrder(o);

		// never move behind a meta object
		if(getComponent(z + 1) instanceof GEMetaObject) {
			return;
		}
		
		if(z < getComponentCount() - 2) {
			remove(o);
			add(o, z + 1);
		}
	}

	public void bringForward(GEObject o) {
		int z = getZOrder(o);

		if(z > 0) {
			remove(o);
			add(o, z - 1);
		}
	}

	/**
	 * GRID_SIZE is static, so the toggle between 1 and 5 applies to every GEObject.
	 */
	public void toggleGrid() {
		if( GEObject.GRID_SIZE == 1) {
			GEObject.GRID_SIZE = 5;
		}
		else {
			GEObject.GRID_SIZE = 1;
		}
	}

	/**
	 * Without a call to super, listeners registered on this component are not notified, and event
	 * ids other than these two are dropped.
	 */
	public void processMouseMotionEvent(MouseEvent evt) {
		switch(evt.getID())
		{
			case MouseEvent.MOUSE_MOVED:
				evtMouseMoved(evt);
				break;

			case MouseEvent.MOUSE_DRAGGED:
				evtMouseDragged(evt);
				break;
		}
	}

	public void processMouseEvent(MouseEvent evt) {
		switch(evt.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
				evtMousePressed(evt);
				break;

			case MouseEvent.MOUSE_RELEASED:
				evtMouseReleased(evt);
				break;
		}
	}

	/**
	 * The int coordinates are divided by the double zoom and truncated: at zoom 2, (301,150)
	 * becomes (150,75). The old object gets its exit only while it still reports this editor as
	 * its view.
	 */
	public void evtMouseMoved(MouseEvent e) {
		Point pt = e.getPoint();
		pt.x /= m_zoom;
		pt.y /= m_zoom;
		GEObject o = (GEObject) getComponentAt(pt);

		if(o == m_pointed_object) {
			return;
		}
		
		if(m_pointed_object != null && m_pointed_object.getView() == this) {
			m_pointed_object.evtMouseExited(e);
		}

		m_pointed_object = o;

		if(m_pointed_object != null) {
			m_pointed_object.evtMouseEntered(e);
		}
	}

	/**
	 * Any button other than the left switches to hand mode until its release. The modifier test
	 * needs exactly Ctrl plus left, so Shift+Ctrl falls to the plain selection branch.
	 */
	public void evtMousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1) m_mode = MODE_HAND;

		if(m_mode == MODE_HAND) {
			m_dragAnchor = e.getPoint();
		}
		else if(m_insModel != null) {
			setSelection(getBgObject());
			GEObject newObject = m_insModel.createInstance();

			if(newObject instanceof GENode) {
				// Without Ctrl the insert ends after this one node; with Ctrl the tool stays
				// active for more. The new node then receives the press itself.
				this.evtNewGoalEx((GENode)newObject, e.getPoint(), 0, e.isControlDown() == false).evtMousePressed(e);
			}
			else {
				evtNewRelation((GERelation.Connector)newObject, e.getPoint());
			}
		}
		else if(e.getModifiers() == MouseEvent.CTRL_MASK + MouseEvent.BUTTON1_MASK) {
			Point pt = e.getPoint();
			pt.x /= m_zoom;
			pt.y /= m_zoom;
			GEObject obj = (GEObject)getComponentAt(pt);

			if(obj instanceof GEPage) return;
			
			// The first Ctrl-click wraps the clicked object in a new one-member group.
			if(m_selected_object instanceof GEGroup == false) {
				setSelection(getBgObject(), false);
				ArrayList found = new ArrayList();
				found.add(obj);
				GEGroup grp = new GEGroup(this, found);
				for(int i = 0; i < found.size(); i++) {
					((GEObject)found.get(i)).setSelectedStatus(true);
				}
				setSelection(grp, false);
			}
			else {
				GEGroup grp = (GEGroup)getActiveObject();
				if(obj instanceof GEGroup) {
					// toggle selection
					GEObject old_obj = grp.getObjectAt(pt);
					if(old_obj != null) {
						grp.remove(old_obj);
						repaint();
					}
				}
				else {
					obj.setSelectedStatus(true);
					grp.add(obj);
				}
			}
		}
		else {
			GEObject obj = null;

			Point pt = e.getPoint();
			pt.x /= m_zoom;
			pt.y /= m_zoom;
			obj = (GEObject)getComponentAt(pt);
			// A press on empty space selects the background object.
			if(obj == null) obj = getBgObject();

			if(obj != m_selected_object) {
				setSelection(obj);
			}

			m_selected_object.evtMousePressed(e);
		}
	}

	public void evtMouseDragged(MouseEvent e) {
		switch(m_mode)
		{
			case MODE_EDIT:
				e.getPoint().x /= m_zoom;
				e.getPoint().y /= m_zoom;
				m_selected_object.evtMouseDragged(e);
				break;
			// The view rectangle moves opposite to the drag so the content follows the cursor:
			// anchor (100,100) and mouse (110,95) give delta (10,-5), shifting the view left 10
			// and down 5.
			case MODE_HAND:
				// ignore drags arriving while the view is being scrolled
				if(m_scrolling) return;
				m_scrolling = true;
				JViewport scr = (JViewport)getParent();
				Point delta = new Point();
				delta.x = e.getPoint().x - m_dragAnchor.x;
				delta.y = e.getPoint().y - m_dragAnchor.y;
				Rectangle r = scr.getViewRect();
				r.x -= delta.x;
				r.y -= delta.y;
				scrollRectToVisible(r);
				m_dragAnchor.x = e.getPoint().x - delta.x;
				m_dragAnchor.y = e.getPoint().y - delta.y;
				m_scrolling = false;
				break;
		}
	}

	/**
	 * Every release ends with fireChangedEvent. A focus-capable object not yet marked selected
	 * gets evtSelected, the properties panel unless already shown, and the selected flag, then
	 * becomes active.
	 */
	public void evtMouseReleased(MouseEvent e) {
		if(m_mode == MODE_HAND && e.getButton() != MouseEvent.BUTTON1) {
			m_mode = MODE_EDIT;
		}

		// During an insert, the object receives its release before the selection and focus step.
		// Otherwise it receives it after, further below.
		if(m_insModel != null) m_selected_object.evtMouseReleased(e);
		if(m_selected_object.canHaveFocus()) {
			if(m_selected_object.getSelectedStatus() == false) {
				m_selected_object.evtSelected();
				if(GEApp.getFrame().getPropView().getObject() != m_selected_object)
					GEApp.getFrame().setPropView(m_selected_object.getPropertiesPanel());
				m_selected_object.setSelectedStatus(true);
			}
			m_active_object = m_selected_object;
		}

		if(m_insModel == null) m_selected_object.evtMouseReleased(e);

		if(m_selected_object.canHaveFocus() == false) {
		}

		fireChangedEvent();
	}

	public GENode evtNewGoal(GENode g, Point p) {
		return evtNewGoalEx(g, p, 0);
	}

	public GENode evtNewGoalEx(GENode g, Point p, int reltype) {
		return evtNewGoalEx(g, p, reltype, true);
	}

	/**
	 * Dividing by zoom changes the caller's point. Data comes from m_insModel, so an insert must
	 * be pending. The node is centred on the point and the object under it gets evtAddObject.
	 * Dropping a service node on another service node also links them with a composition connector
	 * of type reltype, the new node as its start. Captions are the data type plus NID.pop().
	 */
	public GENode evtNewGoalEx(GENode g, Point p, int reltype, boolean end) {
		if(m_zoom != 1.0) {
			p.x /= m_zoom;
			p.y /= m_zoom;
		}

		g.setData(m_insModel.createData());
		GEApp.getDocument().add(g.getData());

		GEObject o   = (GEObject)getComponentAt(p);
		g.setLocation(p.x - g.getWidth() / 2, p.y - g.getHeight() / 2);
		o.evtAddObject(g);

		if(g instanceof GEService.Node) {
			add(g, GEActor.Node.class, GEService.Node.class);
		}
		else {
			add(g);
		}

		g.evtCreated();

		setSelection(g);
		g.show();

		if(o instanceof GEService.Node && g instanceof GEService.Node) {
			GERelation.Connector rel = (GERelation.Connector)GERelation.Connector.TOOLMODEL_COMPOSITION.createInstance();
			rel.setType(reltype);
			add(rel);
			GEApp.getDocument().add(rel.getData());
			rel.setStartGoal(g);
			rel.setEndGoal((GENode)o);
			rel.recalcLine();
			rel.show();
		}

		if(g instanceof GEActor.Node) {
			g.setCaption(((GEActor.DataModel)g.getData()).getType() + " " + NID.pop());
		}

		if(g instanceof GEService.Node) {
			g.setCaption(((GEService.DataModel)g.getData()).getType().m_name + " " + NID.pop());
		}
		GEApp.getFrame().setPropView(m_active_object.getPropertiesPanel());

		if(end) endInsert();

		GEApp.getFrame().graphModified();

		return g;
	}

	public GERelation.Connector evtNewRelation(GERelation.Connector rel, Point p) {
		return evtNewRelation(rel, p, true);
	}

	/**
	 * A ClassCastException leaves o null and counts as not a node. The data is added to the
	 * document only when its guid is not already there, so a reused connector is not added twice.
	 * The zero-length line at the node centre and the direct field assignments bypass
	 * setSelection, so later drag and release events go to the connector. A bad start always ends
	 * the insert; a miss ends it only when end is true.
	 */
	public GERelation.Connector evtNewRelation(GERelation.Connector rel, Point p, boolean end) {
		GENode o;
		if(m_zoom != 1.0) {
			p.x /= m_zoom;
			p.y /= m_zoom;
		}

		o = null;
		try {
			o = (GENode)getComponentAt(p, GENode.class);
		}
		catch(ClassCastException ex) {
		}

		// src goal
		if(o instanceof GENode) {
			if(rel.canStartWith(o)) {
				if(rel.getData() == null) rel.setData(m_insModel.createData());
				if(GEApp.getDocument().findGoalByUid(rel.getData().getGuid()) == null)
					GEApp.getDocument().add(rel.getData());

				rel.setStartGoal(o);
				rel.setLine(o.getX() + o.getWidth() / 2, o.getY() + o.getHeight() / 2, o.getX() + o.getWidth() / 2, o.getY() + o.getHeight() / 2);
				rel.beginInsert();
				m_selected_object = rel;
				m_active_object = rel;
				add(rel);
				GEApp.getFrame().graphModified();
			}
			// else bad conn
			else {
				rel.adviseForValidNodes(GEApp.getFrame());
				endInsert();
			}
		}
		// else not a node
		else if(end)
			endInsert();

		return rel;
	}

	public void evtGraphChanged() {
		// copy of all objects
		ArrayList al = new ArrayList();
		for(int i = 0; i < getComponentCount(); i++) {
			GEObject o = (GEObject)getComponent(i);
			if(o instanceof GEPage == false && o instanceof GEPageTooltip == false) al.add(o);
		}

		// remove all
		for(int i = 0; i < al.size(); i++) {
			remove((GEObject)al.get(i));
		}

		// populate
		GENode.AutomaticGoalCreation = false;
		GEApp.getDocument().getGraph().load(this);
		GENode.AutomaticGoalCreation = true;
	}


	public void evtRefresh() {
		repaint();
	}

	public GENode[] getNodes() {
		ArrayList nodes = new ArrayList();
		for(int i = 0; i < getComponentCount(); i++) {
			GEObject o = (GEObject)getComponent(i);

			// collect nodes
			if(o instanceof GENode) {
				nodes.add(o);
			}
		}

		return (GENode[])nodes.toArray(new GENode[0]);
	}

	public void graphModified() {
		GEApp.getFrame().graphModified();
	}

	public void addChangeListener(GraphChangeListener listener) {
		if(m_evtChanged.contains(listener) == false) {
			m_evtChanged.add(listener);
		}
	}

	public void fireChangedEvent() {
		for(int i = 0; i < m_evtChanged.size(); i++) {
			((GraphChangeListener)m_evtChanged.get(i)).graphChanged();
		}
	}

	public void purgeData() {
		// Data models referenced by any object are gathered into skip.
		ArrayList objects = enumObjects(GEObject.class);

		Set skip = new HashSet();
		for(int i = 0; i < objects.size(); i++) {
			GEDataModel dm = ((GEObject)objects.get(i)).getData();
			if(skip.contains(dm) == false) skip.add(dm);
		}

		ArrayList data = GEApp.getDocument().getDataList();
		// The loop runs backwards so each removal leaves the unvisited indices in place.
		for(int i = data.size() - 1; i >= 0; i--) {
			GEDataModel dm = (GEDataModel)data.get(i);
			if(skip.contains(dm) == false) GEApp.getDocument().remove(dm);
		}
		
		for(int i = 0; i < objects.size(); i++) {
			if(skip.contains(((GEObject)objects.get(i)).getData()) == false)
				remove((GEObject)objects.get(i));
		}		
	}
}
