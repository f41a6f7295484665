/*
 * Tests for the relation tools and for how connectors behave when nodes move, collapse or are
 * deleted. Connectors are drawn by simulated press, drag and release events sent straight to the
 * canvas. setUp gives each test a fresh document with actor a, expanded and owning goal g, actor b
 * and the free goal x. The tests then check the scenario data behind each connector: the relation
 * kind, its end GUIDs and its reading back from XML. They also check derived connectors that stand
 * in for hidden ones, snapshots, saving and reloading a graph, Datalog text and retargeting arcs
 * to new data. Every step runs through edt(), which rethrows on the test thread.
 */
package fentemex;

import static fentemex.GERelation.Connector.*;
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

	/**
	 * Lets a step on the event thread throw checked exceptions.
	 */
	interface Step { void run() throws Exception; }

	static void edt(final Step s) throws Exception {
		// A lambda cannot assign a local, so a caught exception is kept in a one-slot array and
		// rethrown on the test thread with its own type.
		final Exception[] ex = { null };
		TestApp.edt(() -> { try { s.run(); } catch (Exception e) { ex[0] = e; } });
		if (ex[0] != null) throw ex[0];
	}

	void mouse(int id, Point p) {
		MouseEvent e = new MouseEvent(vw, id, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
		if (id == MouseEvent.MOUSE_DRAGGED) vw.processMouseMotionEvent(e); else vw.processMouseEvent(e);
	}

	GENode node(GEToolModel tm, int x, int y) {
		vw.beginInsert(tm);
		// With a tool armed, a press and release at one point inserts a node there, and it becomes
		// the active object.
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
		// Passing through the midpoint before the end point gives the editor real movement before
		// the release.
		mouse(MouseEvent.MOUSE_DRAGGED, new Point((centre(n1).x + centre(n2).x) / 2, (centre(n1).y + centre(n2).y) / 2));
		mouse(MouseEvent.MOUSE_DRAGGED, centre(n2));
		mouse(MouseEvent.MOUSE_RELEASED, centre(n2));
		// When the editor refuses the arc, no connector is active and null is returned.
		return vw.getActiveObject() instanceof GERelation.Connector ? (GERelation.Connector)vw.getActiveObject() : null;
	}

	/** Answers the next option pane: OK, with the given input if any. */
	static void answer(final String input) {
		final Timer t = new Timer(100, null);
		t.addActionListener(ev -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// The option pane is taken as the first child of the dialog's content pane;
					// setting its value closes the dialog with OK.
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

	void drag(Point p, Point q) {
		mouse(MouseEvent.MOUSE_PRESSED, p);
		mouse(MouseEvent.MOUSE_DRAGGED, q);
		mouse(MouseEvent.MOUSE_RELEASED, q);
	}

	void click(Point p) {
		mouse(MouseEvent.MOUSE_PRESSED, p);
		mouse(MouseEvent.MOUSE_RELEASED, p);
	}

	static Point middle(GERelation.Connector c) {
		// The midpoint of the drawn line; clicking there selects the connector.
		return new Point((c.x1 + c.x2) / 2, (c.y1 + c.y2) / 2);
	}

	/** Both ends of the line lie on (within a pixel of) their nodes. */
	static void assertJoins(GERelation.Connector c) {
		java.awt.Rectangle r1 = c.startg.getBounds(), r2 = c.endg.getBounds();
		// Rectangle.contains excludes the right and bottom edges, so growing by 2 on every side
		// accepts ends on the border: bounds (100, 100, 80, 80) become (98, 98, 84, 84) and accept
		// x from 98 to 181.
		r1.grow(2, 2);
		r2.grow(2, 2);
		assertTrue(r1.contains(c.x1, c.y1));
		assertTrue(r2.contains(c.x2, c.y2));
	}

	/** Actors A and B, goal G owned by A, free goal X. */
	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// a node added under the pointer is asked for the cursor before it has its data
		new java.awt.Robot().mouseMove(0, 0);
		edt(() -> {
			GEApp.getFrame().newDocument();
			vw = GEApp.getWorkspace();
			a = (GEActor.Node)node(GEActor.Node.TOOLMODEL_ACTOR, 150, 150);
			// Expanded before g is placed, so g lands in a's field and is owned by a.
			a.toggleExpanded();
			g = (GEService.Node)node(GEService.Node.TOOLMODEL_GOAL, 280, 250);
			b = (GEActor.Node)node(GEActor.Node.TOOLMODEL_ACTOR, 650, 150);
			x = (GEService.Node)node(GEService.Node.TOOLMODEL_GOAL, 450, 450);
		});
	}

	@Test
	public void eachKindIsDrawnFromItsToolAndReadBack() throws Exception {
		edt(() -> {
			GERelation.Connector c1 = arc(TOOLMODEL_DEPENDENCY, b, x);
			GERelation.Connector c2 = arc(TOOLMODEL_DEPENDENCY, x, a);
			// The dependency from b to x and then the one from x to a make one three-party
			// relation: depender b, dependum x and dependee a.
			assertSame(c1.getRelation(), c2.getRelation());
			GERelation.DataModel.Ternary t = (GERelation.DataModel.Ternary)c1.getRelation();
			assertEquals(b.getData().getGuid(), t.getDependerId());
			assertEquals(x.getData().getGuid(), t.getDependumId());
			assertEquals(a.getData().getGuid(), t.getDependeeId());
			assertEquals(-1, t.getDepth());
			assertTrue(x.isDependum());
			GERelation.ToolModel[] tms = { TOOLMODEL_COMPOSITION, TOOLMODEL_CONTRIBUTION,
				TOOLMODEL_DELEGATION_EXECUTION, TOOLMODEL_DELEGATION_PERMISSION,
				TOOLMODEL_TRUST_EXECUTION, TOOLMODEL_TRUST_PERMISSION,
				TOOLMODEL_TRUST_MONITOR, TOOLMODEL_DISTRUST_EXECUTION,
				TOOLMODEL_DISTRUST_PERMISSION, TOOLMODEL_MONITORING_EXECUTION,
				TOOLMODEL_MONITORING_PERMISSION, TOOLMODEL_OWNERSHIP,
				TOOLMODEL_PROVIDE, TOOLMODEL_PRETEND, TOOLMODEL_ASSOCIATION };
			for (int i = 0; i < tms.length; i++) {
				boolean actors = tms[i] == TOOLMODEL_ASSOCIATION;
				// The association goes from a to b; composition and contribution start at g; every
				// other kind starts at b; all the others end at x. For example, i = 0 draws a
				// composition from g to x, and i = 2 a delegation from b to x.
				GERelation.Connector c = arc(tms[i], actors ? a : i < 2 ? g : b, actors ? b : x);
				assertTrue(tms[i].m_cls.isInstance(c.getRelation()));
				assertJoins(c);
			}
			assertEquals(g.getData().getGuid(), ((GERelation.DataModel.Composition)connectorTo(x, GERelation.DataModel.Composition.class).getRelation()).getComposer());
			assertEquals(1, x.getService().getCompositionRelations().size());
			// each kind comes back from the scenario XML through the relation tool class
			GEScenario copy = new GEScenario(GEApp.getDocument().getScenario().getXml());
			ArrayList rels = GEApp.getDocument().enumRelations();
			// Sixteen relations: the one dependency plus the fifteen drawn in the loop.
			assertEquals(16, rels.size());
			for (int i = 0; i < rels.size(); i++) {
				GERelation.DataModel r = (GERelation.DataModel)rels.get(i), back = (GERelation.DataModel)copy.findData(r.getGuid());
				assertSame(r.getClass(), back.getClass());
				assertEquals(r.m_start, back.m_start);
			}
			assertEquals(a.getData().getGuid(), ((GERelation.DataModel.Ternary)copy.findData(t.getGuid())).getDependeeId());
		});
	}

	GERelation.Connector connectorTo(GENode n, Class kind) {
		for (int i = 0; i < n.getConnectors().size(); i++)
			if (kind.isInstance(n.getConnector(i).getRelation()) && n.getConnector(i).endg == n) return n.getConnector(i);
		return null;
	}

	@Test
	public void wrongStartOrEndShowsAdviceAndEndsTheInsert() throws Exception {
		edt(() -> {
			// Each refused arc shows a message, so an answer is armed before each one; the insert
			// ends, m_insModel is cleared and no connector or relation is left.
			answer(null);
			assertNull(arc(TOOLMODEL_ASSOCIATION, g, b));
			assertNull(vw.m_insModel);
			answer(null);
			assertNull(arc(TOOLMODEL_COMPOSITION, x, a));
			assertNull(vw.m_insModel);
			assertEquals(0, connectors().size());
			assertEquals(0, x.getConnectors().size());
			assertEquals(0, GEApp.getDocument().enumRelations().size());
		});
	}

	@Test
	public void serviceDroppedOnServiceIsComposedIntoIt() throws Exception {
		edt(() -> {
			// A task inserted at x's centre lands on x and is composed into it, making x a
			// decomposed root and the task a composer.
			GEService.Node c = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, centre(x).x, centre(x).y);
			GERelation.Connector r = connectorTo(x, GERelation.DataModel.Composition.class);
			assertSame(c, r.startg);
			assertTrue(x.isDecomposed());
			assertTrue(c.isComposer());
			assertEquals(1, x.getService().getCompositionRelations().size());
			assertTrue(x.getService().isRoot());
			assertFalse(c.getService().isRoot());
		});
	}

	@Test
	public void connectorsFollowMovedAndGroupDraggedNodes() throws Exception {
		edt(() -> {
			GERelation.Connector c1 = arc(TOOLMODEL_CONTRIBUTION, g, x);
			GERelation.Connector c2 = arc(TOOLMODEL_OWNERSHIP, b, x);
			int x0 = x.getX();
			// Moves x by (100, 60); the position is allowed 5 pixels of slack, and both connectors
			// must follow.
			drag(centre(x), new Point(centre(x).x + 100, centre(x).y + 60));
			assertEquals(x0 + 100, x.getX(), 5);
			assertJoins(c1);
			assertJoins(c2);
			Point gp = g.getLocation();
			// The drag from (230, 130) to (200, 100) is expected to move g 30 pixels left, so g
			// goes along with what is dragged there, and its connector follows.
			drag(new Point(230, 130), new Point(200, 100));
			assertEquals(gp.x - 30, g.getX());
			assertJoins(c1);
		});
	}

	@Test
	public void deletingConnectorOrNodeTakesItOffItsNodes() throws Exception {
		edt(() -> {
			arc(TOOLMODEL_DEPENDENCY, b, x);
			arc(TOOLMODEL_DEPENDENCY, x, a);
			GERelation.Connector c = arc(TOOLMODEL_CONTRIBUTION, x, g);
			// Deleting the selected contribution leaves the two dependency connectors and removes
			// the relation from g.
			click(middle(c));
			assertSame(c, vw.getActiveObject());
			vw.selectionDelete();
			assertEquals(2, connectors().size());
			assertEquals(0, g.getConnectors().size());
			assertEquals(0, g.getService().enumRelations().size());
			// Deleting the dependum x also removes both dependency connectors and the relation
			// from a.
			click(centre(x));
			vw.selectionDelete();
			assertEquals(0, connectors().size());
			assertEquals(0, a.getConnectors().size());
			assertEquals(0, b.getConnectors().size());
			assertEquals(0, a.getActor().enumRelations().size());
		});
	}
	@Test
	public void collapseThenExpandActorRestoresConnectors() throws Exception {
		edt(() -> {
			GEService.Node t = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, 220, 300);
			GERelation.Connector comp = arc(TOOLMODEL_COMPOSITION, t, g);
			arc(TOOLMODEL_DEPENDENCY, b, x);
			GERelation.Connector base = arc(TOOLMODEL_DEPENDENCY, x, g);
			// Collapsing a hides g and the arc to it; a derived connector from x to the collapsed
			// actor shows the same relation instead.
			a.toggleExpanded();
			assertFalse(g.isVisible());
			assertFalse(base.isVisible());
			GERelation.Connector d = base.m_derived_rel;
			assertSame(x, d.startg);
			assertSame(a, d.endg);
			assertSame(base.getRelation(), d.getRelation());
			assertTrue(d.isVisible());
			// the actor moves while collapsed; its nodes follow on expand
			drag(new Point(125, 135), new Point(225, 135));
			a.toggleExpanded();
			assertTrue(g.isVisible());
			assertTrue(base.isVisible());
			assertNull(d.getParent());
			assertNull(base.m_derived_rel);
			assertEquals(3, connectors().size());
			assertTrue(comp.isVisible());
			assertJoins(comp);
			assertJoins(base);
		});
	}

	@Test
	public void compactKeepsRootGoalsOfTheActor() throws Exception {
		edt(() -> {
			GEService.Node t = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, 220, 300);
			arc(TOOLMODEL_COMPOSITION, t, g);
			arc(TOOLMODEL_COMPOSITION, g, x);
			GERelation.Connector p = arc(TOOLMODEL_PRETEND, t, x);
			// One node has root state at level 0; compacting keeps g, hides t and the pretend arc,
			// and undoing it shows them again with g still in a's field.
			assertEquals(1, a.findRootNodes(0).size());
			a.toggleCompacted();
			assertTrue(a.isCompacted());
			assertTrue(g.isVisible());
			assertFalse(t.isVisible());
			assertFalse(p.isVisible());
			a.toggleCompacted();
			assertTrue(t.isVisible());
			assertTrue(p.isVisible());
			assertSame(a.getField(), g.getOwner());
			assertTrue(connectorTo(g, GERelation.DataModel.Composition.class).isVisible());
		});
	}

	@Test
	public void leafCutKeepsTheRootGoals() throws Exception {
		edt(() -> {
			GEService.Node t1 = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, 160, 228);
			GEService.Node t2 = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, 200, 310);
			arc(TOOLMODEL_COMPOSITION, t1, g);
			arc(TOOLMODEL_COMPOSITION, t2, g);
			arc(TOOLMODEL_COMPOSITION, g, x);
			// g's arc to x, which a does not own, leaves g a root; t1 feeds g
			assertTrue(a.hasRootState(g));
			assertFalse(a.hasRootState(t1));
			assertEquals(3, a.getOwnedNodes().size());
			// Only g is left: both tasks feed g and are cut as leaves.
			a.cutLeafNodes();
			assertEquals(java.util.Arrays.asList(g), a.getOwnedNodes());
		});
	}

	@Test
	public void collapsedServiceTakesTheArcsOfItsSubtree() throws Exception {
		edt(() -> {
			GEService.Node t = (GEService.Node)node(GEService.Node.TOOLMODEL_TASK, 220, 300);
			arc(TOOLMODEL_COMPOSITION, t, g);
			arc(TOOLMODEL_DEPENDENCY, b, x);
			GERelation.Connector base = arc(TOOLMODEL_DEPENDENCY, x, t);
			vw.setSelection(g);
			GEService.Node.PropertiesPanel pnl = (GEService.Node.PropertiesPanel)GEApp.getFrame().getPropView();
			// Collapsing g through its panel hides its subtree, and the arc into t is shown by a
			// derived connector into g; a second click restores it.
			pnl.btnCollapse.doClick();
			assertFalse(t.isVisible());
			assertFalse(base.isVisible());
			assertSame(g, base.m_derived_rel.endg);
			assertSame(x, base.m_derived_rel.startg);
			pnl.btnCollapse.doClick();
			assertTrue(t.isVisible());
			assertTrue(base.isVisible());
			assertNull(base.m_derived_rel);
			assertEquals(3, connectors().size());
		});
	}

	@Test
	public void snapshotOfActorKeepsItsLinkedNodesAndArcs() throws Exception {
		edt(() -> {
			arc(TOOLMODEL_DEPENDENCY, b, x);
			arc(TOOLMODEL_DEPENDENCY, x, g);
			// The resource is linked to nothing, so the snapshot leaves it out.
			GENode r = node(GEService.Node.TOOLMODEL_RESOURCE, 800, 600);
			a.toggleExpanded();
			// a was just collapsed; this point on it selects it, so the actor panel with the
			// snapshot button is shown.
			click(new Point(125, 135));
			// Supplies "Snap" as the name the snapshot prompt asks for.
			answer("Snap");
			((GEActor.Node.PropertiesPanel)GEApp.getFrame().getPropView()).btnSnapshot.doClick();
			// The snapshot becomes the current diagram with nothing selected, so the page panel is
			// shown.
			assertEquals("Snap", GEApp.getDocument().getGraph().getName());
			assertSame(GEPage._prpPage, GEApp.getFrame().getPropView());
			assertNull(vw.findNodeByUid(r.getId(), GENode.class));
			// the actor, collapsed on Main, shows what it holds
			assertTrue(vw.findNodeByUid(g.getId(), GENode.class).isVisible());
			GEService.Node x2 = (GEService.Node)vw.findNodeByUid(x.getId(), GENode.class);
			// On the snapshot, x keeps both dependency connectors, which share one relation the
			// document can find.
			assertEquals(2, x2.getConnectors().size());
			GERelation.Connector c = x2.getConnector(0);
			assertSame(c.getRelation(), x2.getConnector(1).getRelation());
			assertSame(GEApp.getDocument().findGoal(c.getRelation().getGuid()), c.getRelation());
			assertTrue(x2.getService().enumRelations().contains(Integer.valueOf(c.getRelation().getGuid())));
		});
	}

	@Test
	public void savedGraphLoadsItsConnectorsBack() throws Exception {
		edt(() -> {
			arc(TOOLMODEL_COMPOSITION, g, x);
			arc(TOOLMODEL_DEPENDENCY, b, x);
			// Derives the arc from x to g onto a by hand, so that the saved graph holds a base
			// connector and a derived one.
			GERelation.Connector d = arc(TOOLMODEL_DEPENDENCY, x, g).deriveConnector(null, a);
			GEApp.getDocument().getGraph().save(vw);
			GEApp.getDocument().getGraph().load(vw);
			GEService.Node x2 = (GEService.Node)vw.findNodeByUid(x.getId(), GENode.class);
			assertEquals(1, x2.getService().getCompositionRelations().size());
			assertTrue(x2.isDecomposed());
			// Four connectors come back: the composition, the two dependencies and the derived
			// one. Their base and derived links are restored, and the base connector stays hidden.
			assertEquals(4, connectors().size());
			GERelation.Connector d2 = (GERelation.Connector)vw.findNodeByUid(d.getId(), GERelation.Connector.class);
			assertSame(d2, d2.m_base_rel.m_derived_rel);
			assertSame(vw.findNodeByUid(a.getId(), GENode.class), d2.endg);
			assertFalse(d2.m_base_rel.isVisible());
			assertTrue(d2.isLocked());
			assertSame(d2.m_base_rel.endg, d2.m_base_rel.popEndg());
		});
	}

	@Test
	public void relationConditionFromItsPanelMakesARule() throws Exception {
		edt(() -> {
			arc(TOOLMODEL_DEPENDENCY, b, x);
			GERelation.Connector c = arc(TOOLMODEL_DEPENDENCY, x, a);
			GEDatalogView dl = (GEDatalogView)GEApp.getFrame().m_views.get(1);
			// The Datalog view is the second view; the plain dependency appears as a fact.
			assertTrue(dl.rebuildFormattedText(null, new NoHilight()).contains("depends( actor_3, actor_1, goal_4)."));
			click(middle(c));
			GERelation.PropertiesPanel pnl = (GERelation.PropertiesPanel)GEApp.getFrame().getPropView();
			// The node combo box lists every node on the canvas.
			assertEquals(vw.getNodes().length, new GE.NodeComboBox(GENode.class).getItemCount());
			pnl.txtCondition.setText("works(A1)");
			// The condition is committed when focus is lost; ticking the box turns the fact into a
			// rule with variables and that condition.
			pnl.focusLost(new java.awt.event.FocusEvent(pnl.txtCondition, java.awt.event.FocusEvent.FOCUS_LOST));
			pnl.chkUseCondition.doClick();
			assertTrue(dl.rebuildFormattedText(null, new NoHilight()).contains("depends( A1, A2, S) :- works(A1)."));
		});
	}
	@Test
	public void ownDataForADependumRetargetsItsArcs() throws Exception {
		edt(() -> {
			GERelation.Connector c1 = arc(TOOLMODEL_DEPENDENCY, b, x), c2 = arc(TOOLMODEL_DEPENDENCY, x, a), c3 = arc(TOOLMODEL_COMPOSITION, x, g);
			GERelation.DataModel old = c1.getRelation();
			GEService.DataModel own = (GEService.DataModel)x.getData().duplicate();
			// A duplicate of x's data with a fresh GUID, so x no longer shares the relation's
			// dependum.
			own.setGuid(UID.pop());
			x.setData(own);
			// Retargeting replaces the three-party relation with a new one shared by both
			// dependency connectors and points the composition at the new data; two relations
			// remain in the document.
			x.retargetConnectors();
			GERelation.DataModel.Ternary t = (GERelation.DataModel.Ternary)c1.getRelation();
			assertNotSame(old, t);
			assertSame(t, c2.getRelation());
			assertFalse(t.isOrphan());
			assertEquals(own.getGuid(), t.getDependumId());
			assertEquals(b.getData().getGuid(), t.getDependerId());
			assertEquals(a.getData().getGuid(), t.getDependeeId());
			assertEquals(own.getGuid(), ((GERelation.DataModel.Composition)c3.getRelation()).getComposer());
			assertEquals(2, GEApp.getDocument().enumRelations().size());
		});
	}
}
