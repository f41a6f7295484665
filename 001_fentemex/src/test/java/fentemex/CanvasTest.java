/*
 * Drives the graph editor the way a user does. Each test runs on the event thread through
 * TestApp.edt, picks tool buttons and menu items by their visible text, and sends synthetic mouse
 * events straight to the editor held in vw. Before every test, fresh resets vw, the document, the
 * zoom, the grid size and the scroll position, so canvas coordinates in each test start out
 * mapping one to one onto the model. Results are checked through locations, Swing z-order, the
 * active object, handle counts, and pixels painted by shot into an off-screen image.
 */
package fentemex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JViewport;

import org.junit.Before;
import org.junit.Test;

/**
 * Canvas editing as the user reaches it: tool buttons, mouse events on the editor, menu items.
 */
public class CanvasTest {
	/**
	 * Static so the helpers can reach it; fresh reassigns it before each test, so it refers to the
	 * current frame's editor.
	 */
	static GEGraphEditor vw;
	/**
	 * L is a button number passed to MouseEvent, while CTRL is a modifier mask to OR into the mods
	 * argument; the two are not interchangeable.
	 */
	static final int L = MouseEvent.BUTTON1, CTRL = InputEvent.CTRL_MASK;

	@Before
	public void fresh() throws Exception {
		TestApp.start();
		TestApp.edt(() -> {
			vw = GEApp.getFrame().vw;
			GEApp.getFrame().newDocument();
			// Resets the zoom through the menu so an earlier zoom test leaves no scale behind; the
			// coordinates in these tests assume 1:1.
			menu("Zoom 100%").doClick();
			// GRID_SIZE is a static field set directly; the snap test expects it to be 5 again
			// after toggling snapping off and back on.
			GEObject.GRID_SIZE = 5;
			((JViewport)vw.getParent()).setViewPosition(new Point(0, 0));
		});
	}

	/**
	 * Walks every top-level menu's items in order and returns the first exact text match.
	 * Separators come back as null items, hence the check, and submenus nested inside a menu are
	 * not searched. If nothing matches, the test fails with the searched text as the message.
	 */
	static AbstractButton menu(String text) {
		JMenuBar bar = GEApp.getFrame().getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) return menu.getItem(i);
		}
		throw new AssertionError(text);
	}

	/**
	 * Dispatches on the editor itself, so listeners run synchronously on the calling thread. The
	 * click count is always 1 and popup trigger is always false.
	 */
	static void mouse(int id, int x, int y, int mods, int button) {
		vw.dispatchEvent(new MouseEvent(vw, id, System.currentTimeMillis(), mods, x, y, 1, false, button));
	}

	/**
	 * Press and release at one point with no motion in between; BUTTON1_MASK is added so the
	 * modifiers report the left button as held.
	 */
	static void click(int x, int y, int mods) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, mods | InputEvent.BUTTON1_MASK, L);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, mods | InputEvent.BUTTON1_MASK, L);
	}

	/**
	 * One intermediate drag event at the midpoint comes before the end point, so handlers see more
	 * than one motion step; drag(20, 20, 400, 200) passes through (210, 110). Drag events carry
	 * button 0, and any button other than L gets the right-button mask.
	 */
	static void drag(int x1, int y1, int x2, int y2, int button) {
		int mask = button == L ? InputEvent.BUTTON1_MASK : InputEvent.BUTTON3_MASK;
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, mask, button);
		mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, mask, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, mask, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, mask, button);
	}

	/** Picks the frame's tool button and clicks the canvas with it; returns the new node. */
	static GENode add(String tool, int x, int y) {
		// Clicks every button whose text matches. If none does, the canvas click uses whatever
		// tool was already active, and the cast on return may fail.
		Component[] c = GEApp.getFrame().m_toolbar.getComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof AbstractButton && tool.equals(((AbstractButton)c[i]).getText())) ((AbstractButton)c[i]).doClick();
		click(x, y, 0);
		// The editor leaves the inserted node active, which is how the new node is found.
		return (GENode)vw.getActiveObject();
	}

	/**
	 * The tests expect 8 handles for a selected node and 1 for a selected actor field.
	 */
	static int handles() {
		return vw.enumObjects(GEHandle.class).size();
	}

	/**
	 * The page must stay the last child, which is the back of Swing's z-order, after every edit.
	 */
	static void pageIsLast() {
		assertTrue(vw.getComponent(vw.getComponentCount() - 1) instanceof GEPage);
	}

	@Test
	public void actorToolAddsNamedActorCentredOnClick() throws Exception {
		TestApp.edt(() -> {
			GENode a = add("Actor", 200, 200);
			assertTrue(a instanceof GEActor.Node);
			// The node is centred on the click: a click at (200, 200) puts the actor's corner at
			// (160, 160).
			assertEquals(new Point(160, 160), a.getLocation());
			assertTrue(a.getCaption().matches("Actor \\d+"));
			assertSame(a, GEApp.getFrame().getPropView().getObject());
			assertEquals(a.getCaption(), ((GENode.PropertiesPanel)GEApp.getFrame().getPropView()).txtCaption.getText());
			pageIsLast();
		});
	}

	// the field stays behind what it owns
	@Test
	public void serviceInsideFieldIsOwnedAndSelectable() throws Exception {
		TestApp.edt(() -> {
			GEActor.Node a = (GEActor.Node)add("Actor", 200, 200);
			a.toggleExpanded();
			a.setDescription("Plans the trip");
			mouse(MouseEvent.MOUSE_MOVED, 200, 200, 0, 0);
			GENode g = add("Goal", 300, 320);
			GENode t = add("Task", 600, 320);
			// A higher z-order index is further back, so the field sits behind the goal it
			// contains.
			assertTrue(vw.getComponentZOrder(a.getField()) > vw.getComponentZOrder(g));
			// The goal at (300, 320) lies inside the expanded actor's field and is owned by it;
			// the task at (600, 320) lies outside and has no owner.
			assertSame(a.getField(), ((GEService.Node)g).getOwner());
			assertNull(((GEService.Node)t).getOwner());
			click(200, 200, 0);
			click(300, 320, 0);
			assertSame(g, vw.getActiveObject());
			assertSame(g, GEApp.getFrame().getPropView().getObject());
			assertEquals(8, handles());
			// This point is inside the field but on no node, so the field itself becomes active
			// and shows a single handle.
			click(330, 250, 0);
			assertSame(a.getField(), vw.getActiveObject());
			assertEquals(1, handles());
			pageIsLast();
			// sent to back, the goal stays in front of the field
			mouse(MouseEvent.MOUSE_MOVED, 600, 500, 0, 0);
			click(300, 320, 0);
			menu("Send to back").doClick();
			click(300, 320, 0);
			assertSame(g, vw.getActiveObject());
		});
	}

	// the field's own timer greys it after the delay it was given
	@Test
	public void fieldTimerFiresAtItsDelay() throws Exception {
		GEActor.Node[] a = { null };
		TestApp.edt(() -> {
			a[0] = (GEActor.Node)add("Actor", 200, 200);
			a[0].getField().setColor(Color.RED);
			new ObjectTimer(50, a[0].getField(), null).start();
		});
		// Sleeps off the event thread so the 50 ms Swing timer can fire; 500 ms leaves ten times
		// the delay.
		Thread.sleep(500);
		TestApp.edt(() -> assertEquals(Color.GRAY, a[0].getField().m_color));
	}

	@Test
	public void rubberBandAndCtrlClickMakeAGroupThatDragsTogether() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 100, 100);
			GENode t = add("Task", 300, 100);
			GENode r = add("Resource", 100, 300);
			// The band from (20, 20) to (400, 200) encloses the goal and the task but not the
			// resource at y 300, so the group has two members.
			drag(20, 20, 400, 200, L);
			GEGroup grp = (GEGroup)vw.getActiveObject();
			assertEquals(2, grp.m_members.size());
			// Ctrl-click adds a node that is outside the group and removes one that is already in
			// it.
			click(100, 300, CTRL);
			assertTrue(grp.m_members.contains(r));
			click(300, 100, CTRL);
			assertFalse(grp.m_members.contains(t));
			Point pg = g.getLocation(), pr = r.getLocation(), pt = t.getLocation();
			// Dragging one member moves every member by the same (40, 20); the task, removed from
			// the group, stays put.
			drag(100, 100, 140, 120, L);
			assertEquals(new Point(pg.x + 40, pg.y + 20), g.getLocation());
			assertEquals(new Point(pr.x + 40, pr.y + 20), r.getLocation());
			assertEquals(pt, t.getLocation());
			// A click on empty canvas dissolves the group, which removes it from the editor.
			click(600, 500, 0);
			assertNull(grp.getParent());
		});
	}

	// a refused part of the drag is not lost
	@Test
	public void seHandleResizesTheNode() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 200, 200);
			int w = g.getWidth(), h = g.getHeight();
			// The south-east corner of the node, where its resize handle lies once add has
			// selected it.
			Point se = new Point(g.getX() + w, g.getY() + h);
			drag(se.x, se.y, se.x + 40, se.y + 20, L);
			assertEquals(w + 40, g.getWidth());
			assertEquals(h + 20, g.getHeight());
			assertSame(g, vw.getActiveObject());
			assertEquals(8, handles());
			GENode a = add("Actor", 500, 200);
			se = new Point(a.getX() + a.getWidth(), a.getY() + a.getHeight());
			// The pointer shrinks the actor by 40 and then returns, and the width is expected to
			// end at the minimum. The part of the shrink that the minimum refused must be paid
			// back before the node grows again.
			mouse(MouseEvent.MOUSE_PRESSED, se.x, se.y, InputEvent.BUTTON1_MASK, L);
			mouse(MouseEvent.MOUSE_DRAGGED, se.x - 40, se.y, InputEvent.BUTTON1_MASK, 0);
			mouse(MouseEvent.MOUSE_DRAGGED, se.x, se.y, InputEvent.BUTTON1_MASK, 0);
			mouse(MouseEvent.MOUSE_RELEASED, se.x, se.y, InputEvent.BUTTON1_MASK, L);
			assertEquals(a.getMinimalWidth(), a.getWidth());
		});
	}

	// also for a group holding an actor and the field it takes along
	@Test
	public void deleteRemovesTheSelectionAndLeavesThePageActive() throws Exception {
		TestApp.edt(() -> {
			GENode t = add("Task", 600, 300);
			// The task just added is active, so Delete removes it.
			menu("Delete").doClick();
			assertNull(t.getParent());
			GEActor.Node a = (GEActor.Node)add("Actor", 200, 200);
			a.toggleExpanded();
			GENode g = add("Goal", 300, 320);
			// The band encloses the actor, its field and the goal. Deleting the group takes the
			// field along with the actor.
			drag(150, 150, 420, 420, L);
			menu("Delete").doClick();
			assertNull(a.getParent());
			assertNull(a.getField().getParent());
			assertNull(g.getParent());
			assertEquals(0, handles());
			// After deletion the background object becomes active, so no handles remain.
			assertSame(vw.getBgObject(), vw.getActiveObject());
		});
	}

	@Test
	public void zOrderItemsMoveTheActiveObjectAndKeepThePageLast() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 200, 200);
			g.setDescription("Shown while selected");
			GENode t = add("Task", 400, 200);
			// Drags the task onto the goal so that the two overlap around (225, 205).
			drag(400, 200, 250, 210, L);
			// This point is on the goal and outside the moved task, so it selects the goal.
			click(170, 200, 0);
			menu("Bring to front").doClick();
			// A lower index is further in front.
			assertTrue(vw.getComponentZOrder(g) < vw.getComponentZOrder(t));
			click(225, 205, 0);
			assertSame(g, vw.getActiveObject());
			// The goal is selected and has a description, so its tooltip shows.
			assertTrue(vw.getTooltip().isVisible());
			menu("Send to back").doClick();
			assertTrue(vw.getComponentZOrder(g) > vw.getComponentZOrder(t));
			click(225, 205, 0);
			assertSame(t, vw.getActiveObject());
			menu("Send backward").doClick();
			menu("Bring forward").doClick();
			// With only the background active, the z-order items still must not move the page from
			// last.
			click(600, 500, 0);
			menu("Bring to front").doClick();
			menu("Send backward").doClick();
			pageIsLast();
			// in front of the topmost object, and just behind another
			vw.bringToFront(t, (GEObject)vw.getComponent(0));
			assertEquals(0, vw.getComponentZOrder(t));
			// With a reference object, sendToBack places t directly behind it, at g's index plus
			// one.
			vw.sendToBack(t, g);
			assertEquals(vw.getComponentZOrder(g) + 1, vw.getComponentZOrder(t));
			pageIsLast();
		});
	}

	// the settings reach on-screen and off-screen painting alike
	@Test
	public void gridSnapAndAntialiasingItems() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 200, 200);
			// Toggling snap switches the grid size between 1 with snapping off and 5 with it on.
			menu("Snap to grid").doClick();
			assertEquals(1, GEObject.GRID_SIZE);
			Point p = g.getLocation();
			// With a grid size of 1, a (3, 7) move is kept exactly instead of being rounded to a
			// multiple of 5.
			drag(200, 200, 203, 207, L);
			assertEquals(new Point(p.x + 3, p.y + 7), g.getLocation());
			menu("Snap to grid").doClick();
			assertEquals(5, GEObject.GRID_SIZE);
			boolean grid = vw.isGridVisible();
			menu("Show grid").doClick();
			assertEquals(!grid, vw.isGridVisible());
			if (!vw.isGridVisible()) menu("Show grid").doClick();
			// x is a multiple of GRID_STEP, so it falls on a grid line, and it is near the top
			// edge where no node is drawn.
			assertEquals(GEGraphContainer.colorGRID.getRGB(), shot().getRGB(GEGraphContainer.GRID_STEP * 30, 3));
			menu("Show grid").doClick();
			assertEquals(Color.WHITE.getRGB(), shot().getRGB(GEGraphContainer.GRID_STEP * 30, 3));
			if (!vw.getAA()) menu("Antialiasing").doClick();
			// Antialiasing blends edges into extra shades, so the image holds more distinct
			// colours with it on.
			int smooth = colors(shot());
			menu("Antialiasing").doClick();
			assertFalse(vw.getAA());
			assertTrue(colors(shot()) < smooth);
			// The off-screen snapshot must also be painted without antialiasing.
			assertTrue(colors((BufferedImage)vw.createSnapshot(200, 200)) < smooth);
		});
	}

	// off-screen painting follows the zoom too
	@Test
	public void zoomScalesPaintingAndHitTests() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 300, 200);
			// Deselects the goal so its handles do not paint over the sampled point.
			click(600, 500, 0);
			int fill = g.getFillColor().getRGB();
			// p is at the goal's horizontal centre, 10 px below its top edge, inside the fill.
			Point p = new Point(g.getX() + g.getWidth() / 2, g.getY() + 10), at = g.getLocation();
			assertEquals(fill, shot().getRGB(p.x, p.y));
			menu("Zoom in").doClick();
			assertEquals(2.0, vw.getZoom(), 0);
			// At 2x zoom, model coordinates double both for painting and for hit tests.
			assertEquals(fill, shot().getRGB(2 * p.x, 2 * p.y));
			click(2 * p.x, 2 * p.y, 0);
			assertSame(g, vw.getActiveObject());
			drag(2 * p.x, 2 * p.y, 2 * p.x + 40, 2 * p.y + 20, L);
			// A (40, 20) screen drag at 2x moves the node (20, 10) in model coordinates.
			assertEquals(new Point(at.x + 20, at.y + 10), g.getLocation());
			menu("Zoom 100%").doClick();
			menu("Zoom out").doClick();
			click(600, 500, 0);
			vw.setSize(200, 200);
			// The test treats zooming out from 100% as half scale: screen point (p.x/2+10,
			// p.y/2+5) maps back to model (p.x+20, p.y+10), which is still inside the goal.
			click(p.x / 2 + 10, p.y / 2 + 5, 0);
			assertSame(g, vw.getActiveObject());
			assertEquals(fill, shot().getRGB(p.x / 2 + 10, p.y / 2 + 5));
		});
	}

	// the view follows the hand
	@Test
	public void rightButtonDragPans() throws Exception {
		TestApp.edt(() -> {
			JViewport port = (JViewport)vw.getParent();
			port.setViewPosition(new Point(200, 200));
			GEObject active = vw.getActiveObject();
			mouse(MouseEvent.MOUSE_PRESSED, 400, 400, InputEvent.BUTTON3_MASK, MouseEvent.BUTTON3);
			mouse(MouseEvent.MOUSE_DRAGGED, 300, 350, InputEvent.BUTTON3_MASK, 0);
			mouse(MouseEvent.MOUSE_RELEASED, 300, 350, InputEvent.BUTTON3_MASK, MouseEvent.BUTTON3);
			// The view follows the hand: a drag from (400, 400) to (300, 350) moves the view
			// position from (200, 200) to (300, 250).
			assertEquals(new Point(300, 250), port.getViewPosition());
			// Panning leaves the selection unchanged.
			assertSame(active, vw.getActiveObject());
		});
	}

	// at 200%: the tooltip shows the description and goes back in front of the page
	@Test
	public void hoverShowsTheDescription() throws Exception {
		TestApp.edt(() -> {
			GENode g = add("Goal", 300, 200);
			g.setDescription("Users want a short trip");
			click(600, 500, 0);
			menu("Zoom in").doClick();
			// At 2x, screen (600, 400) is model (300, 200), the point where the goal was placed.
			mouse(MouseEvent.MOUSE_MOVED, 600, 400, 0, 0);
			GEPageTooltip tip = vw.getTooltip();
			assertTrue(tip.isVisible());
			// A shown tooltip is the first child, in front of everything else.
			assertSame(tip, vw.getComponent(0));
			// The tooltip's bounds are in model units, so they are doubled to sample the 2x image:
			// two thirds across and 8 px down, where text is drawn.
			Point at = new Point((int)(2 * tip.getX() + 2 * tip.getWidth() / 3), (int)(2 * tip.getY() + 8));
			assertNotEquals(Color.WHITE.getRGB(), shot().getRGB(at.x, at.y));
			mouse(MouseEvent.MOUSE_MOVED, 1000, 900, 0, 0);
			assertFalse(tip.isVisible());
			// A hidden tooltip goes back to second last, just in front of the page.
			assertSame(tip, vw.getComponent(vw.getComponentCount() - 2));
			GEActor.Node a = (GEActor.Node)add("Actor", 100, 100);
			// A newly added actor's field lies behind the actor.
			assertTrue(vw.getComponentZOrder(a.getField()) > vw.getComponentZOrder(a));
		});
	}

	// two unused models in a row both go
	@Test
	public void purgeRemovesEveryUnusedModel() throws Exception {
		TestApp.edt(() -> {
			GENode keep = add("Goal", 100, 100);
			GENode a = add("Task", 300, 100);
			GENode b = add("Resource", 500, 100);
			// b is active after add, so it is deleted first; a is then selected by a click and
			// deleted. Their models stay in the data list until the purge.
			menu("Delete").doClick();
			click(300, 100, 0);
			menu("Delete").doClick();
			ArrayList data = GEApp.getDocument().getDataList();
			assertTrue(data.contains(a.getData()) && data.contains(b.getData()));
			menu("Purge unused data").doClick();
			assertFalse(data.contains(a.getData()));
			assertFalse(data.contains(b.getData()));
			assertTrue(data.contains(keep.getData()));
		});
	}

	/**
	 * Paints the editor into an 800x600 RGB image without showing it, so pixel checks do not
	 * depend on a visible window.
	 */
	static BufferedImage shot() {
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		vw.paint(img.getGraphics());
		return img;
	}

	/**
	 * Counts the distinct RGB values over every pixel; antialiasing tests compare these counts.
	 */
	static int colors(BufferedImage img) {
		HashSet set = new HashSet();
		for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) set.add(img.getRGB(x, y));
		return set.size();
	}
}
