package fentemex;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Test;

public class RelationTest {
	GEGraphEditor vw;
	GEActor.Node a, b;
	GEService.Node g, x;

	interface Step { void run() throws Exception; }

	static void edt(final Step s) throws Exception {
		final Exception[] ex = { null };
		TestApp.edt(new Runnable() { public void run() { try { s.run(); } catch (Exception e) { ex[0] = e; } } });
		if (ex[0] != null) throw ex[0];
	}

	void mouse(int id, Point p) {
		MouseEvent e = new MouseEvent(vw, id, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
		if (id == MouseEvent.MOUSE_DRAGGED) vw.processMouseMotionEvent(e); else vw.processMouseEvent(e);
	}

	GENode node(GEToolModel tm, int x, int y) {
		vw.beginInsert(tm);
		mouse(MouseEvent.MOUSE_PRESSED, new Point(x, y));
		mouse(MouseEvent.MOUSE_RELEASED, new Point(x, y));
		return (GENode)vw.getActiveObject();
	}

	static Point centre(GENode n) {
		return new Point(n.getX() + n.getWidth() / 2, n.getY() + n.getHeight() / 2);
	}

	/** Draws with the tool from n1 to n2 as the user does; null when no connector is left. */
	GERelation.Connector arc(GEToolModel tm, GENode n1, GENode n2) {
		vw.beginInsert(tm);
		mouse(MouseEvent.MOUSE_PRESSED, centre(n1));
		mouse(MouseEvent.MOUSE_DRAGGED, new Point((centre(n1).x + centre(n2).x) / 2, (centre(n1).y + centre(n2).y) / 2));
		mouse(MouseEvent.MOUSE_DRAGGED, centre(n2));
		mouse(MouseEvent.MOUSE_RELEASED, centre(n2));
		return vw.getActiveObject() instanceof GERelation.Connector ? (GERelation.Connector)vw.getActiveObject() : null;
	}

	/** Answers the next option pane: OK, with the given input if any. */
	static void answer(final String input) {
		final Timer t = new Timer(100, null);
		t.addActionListener(ev -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane p = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					if (input != null) p.setInputValue(input);
					p.setValue(JOptionPane.OK_OPTION);
					t.stop();
				}
		});
		t.start();
	}

	ArrayList connectors() {
		return vw.enumObjects(GERelation.Connector.class);
	}

	/** Actors A and B, goal G owned by A, free goal X. */
	@Before
	public void setUp() throws Exception {
		TestApp.start();
		edt(() -> {
			GEApp.getFrame().newDocument();
			vw = GEApp.getWorkspace();
			a = (GEActor.Node)node(GEActor.Node.TOOLMODEL_ACTOR, 150, 150);
			a.toggleExpanded();
			g = (GEService.Node)node(GEService.Node.TOOLMODEL_GOAL, 280, 250);
			b = (GEActor.Node)node(GEActor.Node.TOOLMODEL_ACTOR, 650, 150);
			x = (GEService.Node)node(GEService.Node.TOOLMODEL_GOAL, 450, 450);
		});
	}

	@Test
	public void dependencyDrawnActorGoalActorSharesOneRelation() throws Exception {
		edt(() -> {
			assertSame(a.getField(), g.getOwner());
			GERelation.Connector c1 = arc(GERelation.Connector.TOOLMODEL_DEPENDENCY, b, x);
			GERelation.Connector c2 = arc(GERelation.Connector.TOOLMODEL_DEPENDENCY, x, a);
			assertNotNull(c1);
			assertNotNull(c2);
			assertSame(c1.getRelation(), c2.getRelation());
			GERelation.DataModel.Ternary t = (GERelation.DataModel.Ternary)c1.getRelation();
			assertEquals(b.getData().getGuid(), t.getDependerId());
			assertEquals(x.getData().getGuid(), t.getDependumId());
			assertEquals(a.getData().getGuid(), t.getDependeeId());
			assertEquals(1, GEApp.getDocument().enumRelations().size());
			assertTrue(x.isDependum());
		});
	}
}
