package fentemex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * Several selected objects moved and deleted together. The group is a child of the view on top
 * of its members, with their joint bounds, outlines each of them and leaves the view when it
 * loses the selection.
 */
class GEGroup extends GEObject {
	ArrayList m_members = new ArrayList();

	public GEGroup(GEGraphEditor view, ArrayList members) {
		for (int i = 0; i < members.size(); i++) {
			Object o = members.get(i);
			// Pages, overlays and anything that is not a GEObject never join the group.
			if (o instanceof GEObject && !(o instanceof GEPage || GEGraphContainer.isOverlay((GEObject)o)))
				m_members.add(o);
		}
		recalcBounds();
		// Index 0 puts the group above its members, so it receives the mouse events for all of
		// them.
		view.add(this, 0);
	}

	public boolean canHaveFocus() {
		return true;
	}

	void recalcBounds() {
		Rectangle r = null;
		for (int i = 0; i < m_members.size(); i++) {
			Rectangle b = ((GEObject)m_members.get(i)).getBounds();
			// The result is the union of all member bounds. With no members the group gets an
			// empty rectangle at the origin.
			if (r == null)
				r = b;
			else
				r.add(b);
		}
		if (r == null)
			r = new Rectangle();
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void add(GEObject o) {
		if (m_members.contains(o))
			return;
		m_members.add(o);
		recalcBounds();
	}

	public void remove(GEObject o) {
		m_members.remove(o);
		// A member taken out of the group no longer shows as selected.
		o.setSelectedStatus(false);
		recalcBounds();
	}

	/**
	 * The member under p, in view coordinates, or null.
	 */
	public GEObject getObjectAt(Point p) {
		for (int i = 0; i < m_members.size(); i++) {
			GEObject o = (GEObject)m_members.get(i);
			if (o.contains(p.x - o.getX(), p.y - o.getY()))
				return o;
		}
		return null;
	}

	void evtUnselected() {
		super.evtUnselected();
		for (int i = 0; i < m_members.size(); i++)
			((GEObject)m_members.get(i)).setSelectedStatus(false);
		if (getParent() != null)
			getParent().remove(this);
	}

	public void evtMouseDragged(MouseEvent e) {
		if (m_dragPoint == null)
			return;
		GEGraphEditor view = getView();
		Point np = snapToGrid(e.getPoint());
		// The pointer offset is in screen pixels; dividing by the zoom gives model units, which
		// are snapped again. At zoom 2, a 20-pixel move gives 10 before snapping.
		int dx = snapToGrid((int)((np.x - m_dragPoint.x) / view.getZoom()));
		int dy = snapToGrid((int)((np.y - m_dragPoint.y) / view.getZoom()));
		// A move smaller than one grid step keeps the old anchor, so small moves add up until they
		// reach a full step.
		if (dx == 0 && dy == 0)
			return;
		Point delta = new Point(dx, dy);
		for (int i = 0; i < m_members.size(); i++)
			((GEObject)m_members.get(i)).evtGroupDragged(delta);
		recalcBounds();
		m_dragPoint = snapToGrid(e.getPoint());
		view.ensureBounds(this);
		view.repaint();
		graphModified();
	}

	/**
	 * Members already taken away with another one (a node's connectors, an actor's field) or
	 * locked are left alone.
	 */
	public void removeSelf() {
		for (int i = 0; i < m_members.size(); i++) {
			GEObject o = (GEObject)m_members.get(i);
			// A member with no parent already left along with another member. A locked member
			// stays in the view.
			if (o.getParent() != null && !o.isLocked())
				o.removeSelf();
		}
		m_members.clear();
		if (getParent() != null)
			getParent().remove(this);
	}

	PropertyPanel getPropertiesPanel() {
		return new NoPropertyPanel(this);
	}

	public XmlNode getDescriptor() {
		return null;
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2 }, 0));
		for (int i = 0; i < m_members.size(); i++) {
			GEObject o = (GEObject)m_members.get(i);
			g2.drawRect(o.getX() - getX(), o.getY() - getY(), o.getWidth() - 1, o.getHeight() - 1);
		}
	}
}
