package fentemex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Small square that resizes its target when dragged; mnemonic tells the target which one it is.
 */
class GEHandle extends GEObject {
	int x, y, type;
	int mnemonic;
	GEMoveable target;
	int m_dx = 0, m_dy = 0;

	public int deltaX() { return m_dx; }
	public int deltaY() { return m_dy; }

	/**
	 * Centres the handle on (x, y).
	 */
	public void setPoint(int x, int y) {
		setLocation(x - getWidth() / 2, y - getHeight() / 2);
	}

	/**
	 * The handle always sits on the view itself, above every other object.
	 */
	void setParent(GEGraphEditor p) {
		p.add(this, 0);
	}

	/**
	 * The target moves the handle back in place through setPoint; the anchor follows only after
	 * the target has seen the event, so a refused part of the drag is not lost.
	 */
	public void evtMouseDragged(MouseEvent e) {
		if (m_dragPoint == null) return;
		Point np = snapToGrid(e.getPoint());
		m_dx = snapToGrid((int)((np.x - m_dragPoint.x) / getView().getZoom()));
		m_dy = snapToGrid((int)((np.y - m_dragPoint.y) / getView().getZoom()));
		// A move smaller than one grid step keeps the anchor, so small moves add up. deltaX and
		// deltaY then hold the last snapped step in model units.
		if (m_dx == 0 && m_dy == 0) return;
		GEGraphEditor view = getView();
		target.evtHandleMoved(this, e);
		m_dragPoint = snapToGrid(e.getPoint());
		view.ensureBounds((GEObject)target);
		view.graphModified();
		view.repaint();
	}

	public XmlNode getDescriptor() {
		return null;
	}

	public void paint(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
