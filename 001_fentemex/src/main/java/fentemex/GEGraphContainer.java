package fentemex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Canvas holding the graph objects. Children are in model units and index 0 is on top; the page
 * is always the last child. Painting scales the children by the zoom.
 */
public class GEGraphContainer extends JComponent {
	protected double m_zoom = 1.0;
	protected GEPage m_page = null;
	/**
	 * Read when the canvas is built, so GEApp's configuration must already exist; main creates it
	 * first.
	 */
	protected boolean m_aa = GEApp.getConf().shortcuts.isAntialiasingOn();
	protected boolean m_gridVisible = GEApp.getConf().shortcuts.isGridVisible();
	static final int GRID_STEP = 20;
	static Color colorGRID = new Color(0xE8E8E8);

	public GEGraphContainer() {
		setBackground(Color.WHITE);
	}

	public GEPage getBgObject() {
		// Made once and kept through removeAll, so the page is the same object for the whole life
		// of the canvas.
		if (m_page == null)
			m_page = new GEPage();
		return m_page;
	}

	/**
	 * Leaves only the page.
	 */
	public void removeAll() {
		super.removeAll();
		// The page is put back at once, so it is the last child even on an empty canvas.
		add(getBgObject());
	}

	static boolean isOverlay(Component c) {
		// Overlays are ignored by ordered inserts and by the graph area, and are left out of
		// scaled paints.
		return c instanceof GEPageTooltip || c instanceof GEHandle || c instanceof GEGroup;
	}

	/**
	 * Without an index a child goes just in front of the back layer (the actor fields, the hidden
	 * tooltip and the page at the end), so nothing lands behind the page.
	 */
	protected void addImpl(Component comp, Object constraints, int index) {
		if (index == -1) {
			// A child already here is taken out first, so the count below does not include it.
			if (comp.getParent() == this)
				remove(comp);
			index = getComponentCount();
			// Steps back over trailing GEMetaObject children. E.g. with 5 children whose last 2
			// are meta objects, the index becomes 3.
			while (index > 0 && getComponent(index - 1) instanceof GEMetaObject)
				index--;
		}
		super.addImpl(comp, constraints, index);
	}

	/**
	 * Puts o behind the last child of class after, or else in front of the first child of class
	 * before; overlays count for neither.
	 */
	public void add(GEObject o, Class after, Class before) {
		int last = -1, first = -1;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			// o itself is skipped, so its current place does not count for either class.
			if (c == o || isOverlay(c))
				continue;
			if (after != null && after.isInstance(c))
				last = i;
			if (before != null && before.isInstance(c) && first == -1)
				first = i;
		}
		if (o.getParent() == this) {
			int z = getComponentZOrder(o);
			remove(o);
			// Indices found past o shift down by one once it is removed, e.g. last 5 with o at 2
			// becomes 4.
			if (last > z)
				last--;
			if (first > z)
				first--;
		}
		// after wins over before; with neither, o goes to the default place in front of the back
		// layer.
		if (last != -1)
			add(o, last + 1);
		else if (first != -1)
			add(o, first);
		else
			add(o);
	}

	public ArrayList enumObjects(Class cls) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < getComponentCount(); i++)
			if (cls.isInstance(getComponent(i)))
				l.add(getComponent(i));
		return l;
	}

	/**
	 * The data of the children, each model once.
	 */
	public ArrayList enumData(Class cls) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < getComponentCount(); i++) {
			// Every child must be a GEObject. A model shared by several children is listed once,
			// compared with equals.
			GEDataModel dm = ((GEObject)getComponent(i)).getData();
			if (cls.isInstance(dm) && !l.contains(dm))
				l.add(dm);
		}
		return l;
	}

	public GEObject findNodeByUid(int id, Class cls) {
		for (int i = 0; i < getComponentCount(); i++) {
			GEObject o = (GEObject)getComponent(i);
			// Returns the first match in child order, i.e. the topmost one.
			if (cls.isInstance(o) && o.getId() == id)
				return o;
		}
		return null;
	}

	public GEObject findObjectByData(GEDataModel dm) {
		for (int i = 0; i < getComponentCount(); i++) {
			GEObject o = (GEObject)getComponent(i);
			if (o.getData() == dm)
				return o;
		}
		return null;
	}

	/**
	 * The topmost child under the point, in model units, which may lie beyond the zoomed size.
	 */
	public Component getComponentAt(int x, int y) {
		Component c = getComponentAt(x, y, Component.class);
		// Gives the canvas itself, never null, when no child is hit.
		return c == null ? this : c;
	}

	public Component getComponentAt(Point p, Class cls) {
		return getComponentAt(p.x, p.y, cls);
	}

	/**
	 * The topmost child of class cls under the point, in model units, or null.
	 */
	public Component getComponentAt(int x, int y, Class cls) {
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			// contains takes points relative to the child, hence the offset. Index 0 is tested
			// first, so the topmost child wins.
			if (cls.isInstance(c) && c.contains(x - c.getX(), y - c.getY()))
				return c;
		}
		return null;
	}

	//----[ Size ]----------------------------------------------------------------
	public void ensureBounds(GEObject o) {
		ensureBounds(o.getX() + o.getWidth(), o.getY() + o.getHeight());
	}

	public void ensureBounds(int x, int y) {
		Dimension d = getPreferredSize();
		// Adds one grid step of margin and scales by the zoom, e.g. x 400 at zoom 2 gives 840. The
		// size only grows.
		int w = (int)((x + GRID_STEP) * m_zoom), h = (int)((y + GRID_STEP) * m_zoom);
		if (w > d.width || h > d.height) {
			setPreferredSize(new Dimension(Math.max(w, d.width), Math.max(h, d.height)));
			revalidate();
		}
	}

	/**
	 * Bounds of the drawn objects, never empty.
	 */
	public Rectangle getGraphArea() {
		Rectangle r = null;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			// The page, overlays and hidden children do not count toward the area.
			if (c instanceof GEPage || isOverlay(c) || !c.isVisible())
				continue;
			if (r == null)
				r = c.getBounds();
			else
				r.add(c.getBounds());
		}
		// An empty canvas gives 1 x 1 at the origin, so divisions by the area's size stay finite.
		if (r == null || r.isEmpty())
			r = new Rectangle(0, 0, 1, 1);
		return r;
	}

	public Rectangle getGraphRect() {
		Rectangle r = getGraphArea();
		// Runs from the origin to the far corner, e.g. an object at 50,60 sized 100 x 40 gives
		// 0,0,150,100.
		return new Rectangle(0, 0, r.x + r.width, r.y + r.height);
	}

	//----[ View settings ]-------------------------------------------------------
	public double getZoom() { return m_zoom; }
	public void setZoom(double zoom) {
		m_zoom = zoom;
		revalidate();
		repaint();
	}
	public boolean isZoomOn() { return m_zoom != 1.0; }
	public boolean getAA() { return m_aa; }
	public void setAA(boolean aa) { m_aa = aa; repaint(); }
	public boolean isGridVisible() { return m_gridVisible; }
	public void setGridVisible(boolean visible) { m_gridVisible = visible; repaint(); }

	//----[ Painting ]------------------------------------------------------------
	/**
	 * A repaint asked for a part, in model units, repaints the whole view: what a drag changes
	 * can lie outside the dragged object (an owner's field turning red).
	 */
	public void repaint(long tm, int x, int y, int w, int h) {
		super.repaint(tm, 0, 0, getWidth(), getHeight());
	}

	public void paint(Graphics g) {
		// Works on a copy, so the scale is not passed back to the caller's graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		Rectangle clip = g2.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		g2.setColor(Color.WHITE);
		g2.fillRect(clip.x, clip.y, clip.width, clip.height);
		g2.scale(m_zoom, m_zoom);
		paintGraph(g2, true);
		g2.dispose();
	}

	/**
	 * Antialiasing, grid and the visible children back to front, in model units; without
	 * overlays, only the graph itself.
	 */
	void paintGraph(Graphics2D g, boolean overlays) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, m_aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		Rectangle clip = g.getClipBounds();
		if (clip == null) {
			// With no clip, e.g. when painting into an image, the graph and the visible area are
			// covered, in model units.
			clip = getGraphRect();
			clip.add(new Rectangle(0, 0, (int)(getWidth() / m_zoom), (int)(getHeight() / m_zoom)));
		}
		if (m_gridVisible) {
			g.setColor(colorGRID);
			// Starts at the grid line at or before the clip, e.g. clip.x 47 starts at 40.
			for (int x = clip.x - clip.x % GRID_STEP; x <= clip.x + clip.width; x += GRID_STEP)
				g.drawLine(x, clip.y, x, clip.y + clip.height);
			for (int y = clip.y - clip.y % GRID_STEP; y <= clip.y + clip.height; y += GRID_STEP)
				g.drawLine(clip.x, y, clip.x + clip.width, y);
		}
		// The last child is drawn first and index 0 last, so the page is at the back and the
		// topmost child in front.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (!c.isVisible() || (!overlays && isOverlay(c)) || !clip.intersects(c.getBounds()))
				continue;
			// Each child paints at its own origin, clipped to its bounds.
			Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
			c.paint(cg);
			cg.dispose();
		}
	}

	/**
	 * Paints the graph into the rectangle of g, scaled down to fit it.
	 */
	public void paint(Graphics g, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D)g.create(x, y, w, h);
		Rectangle r = getGraphRect();
		// The factor is never above 1, so small graphs keep their size; e.g. 2000 wide into 500
		// gives 0.25.
		double s = Math.min(1.0, Math.min((double)w / r.width, (double)h / r.height));
		g2.scale(s, s);
		paintGraph(g2, false);
		g2.dispose();
	}

	/**
	 * The graph scaled down to fit w x h, on white.
	 */
	public Image createSnapshot(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		Rectangle r = getGraphArea();
		double s = Math.min(1.0, Math.min((double)w / r.width, (double)h / r.height));
		g.scale(s, s);
		// Moves the area's corner to the image origin, so the empty margin above and left of the
		// objects is dropped.
		g.translate(-r.x, -r.y);
		g.clip(r);
		paintGraph(g, false);
		g.dispose();
		return img;
	}
}
