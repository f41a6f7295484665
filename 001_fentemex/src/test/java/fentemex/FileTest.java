/*
 * Tests drive the editor's frame on the Swing event thread to check the document lifecycle: a new
 * document, save and open, older file layouts, export, the recent-files menu and a file that
 * cannot be read. Before each test, fresh() starts the app and empties the document. draw() builds
 * a two-diagram model through the same tool and panel calls that a user's input reaches.
 * describe() renders every diagram as sorted text, so the model before a save can be compared
 * string-for-string with the one read back. The static out carries that text out of the lambda
 * that runs on the event thread.
 */
package fentemex;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Document files: new, open, save, the 1.0 export and the recent list.
 */
public class FileTest {
	/**
	 * The frame and document are fetched from GEApp on every call rather than cached, so each use
	 * sees whatever the app holds at that moment.
	 */
	static GEFrame frame() { return GEApp.getFrame(); }
	static GEDocument doc() { return GEApp.getDocument(); }
	/**
	 * Static because a lambda can assign a field but not a local; it keeps the describe() text
	 * taken before a save or export.
	 */
	static String out;

	@Before
	public void fresh() throws Exception {
		TestApp.start();
		// Runs on the event thread and leaves only the empty "Main" diagram, so every test starts
		// from the same state whatever the previous test drew.
		TestApp.edt(() -> frame().newDocument());
	}

	/**
	 * Each call creates a new temporary directory, so repeated names such as "old.goal" in a loop
	 * never meet a file left by an earlier pass; the returned file itself is not created.
	 */
	static File temp(String name) throws Exception {
		return new File(Files.createTempDirectory("files").toFile(), name);
	}

	static GENode add(GEToolModel tm, int x, int y) {
		// Arms the tool first; evtNewGoalEx then places a fresh instance made by that tool model
		// at (x, y) and returns the node, without any mouse event.
		frame().vw.beginInsert(tm);
		return frame().vw.evtNewGoalEx((GENode)tm.createInstance(), new Point(x, y), 0);
	}

	static void mouse(int id, Point p) {
		// Left-button event with timestamp 0 and click count 1, delivered straight to the canvas
		// without going through the event queue.
		MouseEvent e = new MouseEvent(frame().vw, id, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
		// A drag is a motion event in AWT, so it must go through processMouseMotionEvent; presses
		// and releases go through processMouseEvent.
		if (id == MouseEvent.MOUSE_DRAGGED) frame().vw.processMouseMotionEvent(e); else frame().vw.processMouseEvent(e);
	}

	/**
	 * Draws a relation with the tool from the centre of n1 to that of n2.
	 */
	static void arc(GEToolModel tm, GENode n1, GENode n2) {
		// Integer division: a node at x 330 with width 100 gives a centre x of 380.
		Point p = new Point(n1.getX() + n1.getWidth() / 2, n1.getY() + n1.getHeight() / 2);
		Point q = new Point(n2.getX() + n2.getWidth() / 2, n2.getY() + n2.getHeight() / 2);
		frame().vw.beginInsert(tm);
		mouse(MouseEvent.MOUSE_PRESSED, p);
		mouse(MouseEvent.MOUSE_DRAGGED, q);
		mouse(MouseEvent.MOUSE_RELEASED, q);
	}

	static GEService.Node.PropertiesPanel panel(GENode n) {
		return (GEService.Node.PropertiesPanel)n.getPropertiesPanel();
	}

	/**
	 * Two diagrams: an expanded agent owning a task with two FT attributes, a colored softgoal
	 * decomposed into a goal, a contribution and a dependency; then a role and a goal.
	 */
	static void draw() {
		GEActor.Node a = (GEActor.Node)add(GEActor.Node.TOOLMODEL_AGENT, 200, 200);
		a.toggleExpanded();
		GENode t = add(GEService.Node.TOOLMODEL_TASK, 330, 330);
		// The task was just added, so the properties panel for it is the one built by
		// getPropertiesPanel; its FT tab holds the attribute list.
		GEService.Node.PropertiesPanel.FtTab ft = (GEService.Node.PropertiesPanel.FtTab)panel(t).getFtPanel();
		ft.m_attributes.m_txtNewAttr.setText("x : integer");
		// Posting the action event commits the typed text as Enter would, adding one attribute;
		// describe() prints these, so a save that drops them fails the comparison.
		ft.m_attributes.m_txtNewAttr.postActionEvent();
		ft.m_attributes.m_txtNewAttr.setText("y : boolean");
		ft.m_attributes.m_txtNewAttr.postActionEvent();
		GENode s = add(GEService.Node.TOOLMODEL_SOFTGOAL, 700, 500);
		s.setSize(140, 70);
		// Non-zero entries pick fixed colours; index 0 is the auto choice, as
		// autoFillChosenInThePanelIsSavedAsAuto shows, so this node saves explicit fill and fore
		// colours.
		panel(s).cmbFillColor.setSelectedIndex(6);
		panel(s).cmbForeColor.setSelectedIndex(5);
		// The point (720, 505) lies inside the softgoal's box, 700 to 840 by 500 to 570 after
		// setSize, so the goal is dropped onto it and composes it; describe() marks the softgoal
		// as decomposed.
		add(GEService.Node.TOOLMODEL_GOAL, 720, 505);
		arc(GERelation.Connector.TOOLMODEL_CONTRIBUTION, t, s);
		GENode b = add(GEActor.Node.TOOLMODEL_ACTOR, 600, 200);
		// The dependency from b to s and then the one from s to a form one three-party relation
		// with s as the dependum.
		arc(GERelation.Connector.TOOLMODEL_DEPENDENCY, b, s);
		arc(GERelation.Connector.TOOLMODEL_DEPENDENCY, s, a);
		// The page panel's new-diagram handler is called directly with a null event; the new
		// diagram becomes current, so the role and goal below land on it.
		new GEPage_PropEditor().new NewDiagram().mouseReleased(null);
		add(GEActor.Node.TOOLMODEL_ROLE, 150, 150);
		add(GEService.Node.TOOLMODEL_GOAL, 500, 150);
	}

	static void show(String graph) {
		// Stores the canvas into the current graph before switching, so nodes drawn since the last
		// store are kept; evtGraphChanged then lets the frame show the newly selected graph.
		doc().getGraph().save(frame().vw);
		doc().selectGraph(doc().getGraph(graph));
		frame().evtGraphChanged();
	}

	/**
	 * Every diagram with its nodes and relations, as the canvas shows them.
	 */
	static String describe() throws Exception {
		StringBuilder s = new StringBuilder();
		String current = doc().getGraph().getName();
		for (String name : doc().enumGraphs()) {
			show(name);
			s.append(name).append(":\n");
			// Sorting the lines makes the text independent of the order in which nodes and
			// connectors come back after loading.
			TreeSet lines = new TreeSet();
			for (GENode n : frame().vw.getNodes()) {
				// An actor is described by its type plus a collapsed flag, and a service by the
				// name of its type.
				String kind = n instanceof GEActor.Node ? ((GEActor.DataModel)n.getData()).getType() + (((GEActor.Node)n).isCollapsed() ? " collapsed" : "") : ((GEService.DataModel)n.getData()).getType().m_name;
				GEOwner owner = n instanceof GEService.Node ? ((GEService.Node)n).getOwner() : null;
				StringWriter ft = new StringWriter();
				// The FT properties are written with an empty indent and appended under the node's
				// line, so any lost attribute changes the text.
				n.getData().saveFtProperties().write(ft, "");
				boolean decomposed = n instanceof GEService.Node && ((GEService.Node)n).isDecomposed();
				lines.add(kind + " '" + n.getCaption() + "' " + n.getBounds() + " fore " + (n.isForeColorAuto() ? "auto" : n.getForeColor())
					+ " fill " + (n.isFillColorAuto() ? "auto" : n.getFillColor()) + " owner " + (owner == null ? "-" : owner.getCaption())
					+ " links " + n.getConnectors().size() + (decomposed ? " decomposed" : "") + "\n" + ft);
			}
			for (Object o : frame().vw.enumObjects(GERelation.Connector.class)) {
				GERelation.Connector c = (GERelation.Connector)o;
				// The relation's GUID is included so a relation that comes back with a new
				// identity fails the comparison.
				lines.add(c.getRelation().getType() + " " + c.startg.getCaption() + " -> " + c.endg.getCaption() + " " + c.getRelation().getGuid());
			}
			s.append(lines);
		}
		// Switches back to the diagram that was current on entry, so callers continue on the same
		// canvas.
		show(current);
		return s.toString();
	}

	@Test
	public void newEmptiesTheSameDocument() throws Exception {
		TestApp.edt(() -> {
			GEDocument d = doc();
			draw();
			frame().newDocument();
			// Starting a new document clears the same GEDocument object instead of replacing it.
			assertSame(d, doc());
			assertArrayEquals(new String[] { "Main" }, doc().enumGraphs());
			assertEquals(0, doc().getDataList().size());
			assertEquals(0, frame().vw.getNodes().length);
			// With nothing selected, the canvas background is the active object.
			assertSame(frame().vw.getBgObject(), frame().vw.getActiveObject());
			assertEquals("new.goal", doc().getFile().getName());
		});
	}

	@Test
	public void saveThenOpenKeepsNodesDiagramsAndFtProperties() throws Exception {
		File f = temp("model.goal");
		TestApp.edt(() -> {
			try {
				draw();
				out = describe();
				frame().save(f);
				// Emptying the document before opening makes the comparison rely only on what was
				// read from the file.
				frame().newDocument();
				frame().open(f);
				assertEquals(out, describe());
			} catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	static void write(File f, String xml) throws Exception {
		// Prepends an XML declaration and writes the text as UTF-8 bytes.
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n" + xml).getBytes("UTF-8"));
	}

	@Test
	public void oldLayoutsOpen() throws Exception {
		// The task's background is written as the default fill colour; the last check expects this
		// to read back as auto in every layout except "1.0".
		int fill = GEObject.defFillColor.getRGB();
		// The actor node has DATA 11 and ID 21; the task node has DATA 12 and names 21 as its
		// OWNER, and the scenario gives the captions for the data IDs 11 and 12.
		String graph = "<GRAPH NAME='Old'><NODE CLASS='ACTOR'><BOUNDS><X>100</X><Y>100</Y><W>80</W><H>80</H></BOUNDS>"
			+ "<DATA>11</DATA><ID>21</ID><MODEL>Agent</MODEL><FIELDX>100</FIELDX><FIELDY>100</FIELDY><FIELDW>240</FIELDW>"
			+ "<FIELDH>240</FIELDH><FIELDVISIBLE>true</FIELDVISIBLE></NODE><NODE CLASS='SERVICE'><BOUNDS><X>200</X>"
			+ "<Y>220</Y><W>100</W><H>60</H></BOUNDS><COLOR><BACKGROUND>" + fill + "</BACKGROUND></COLOR><DATA>12</DATA>"
			+ "<ID>22</ID><MODEL>Task</MODEL><OWNER>21</OWNER></NODE></GRAPH>";
		String scenario = "<SCENARIO><ACTOR ID='11'><CAPTION>Bank</CAPTION></ACTOR>"
			+ "<SERVICE ID='12'><MODEL>Task</MODEL><CAPTION>Pay</CAPTION></SERVICE></SCENARIO>";
		String[] versions = { "1.0", "1.1", "4.1", "5.1" };
		for (String v : versions) {
			File f = temp("old.goal");
			// The "1.0" layout puts the scenario before the graph at the top level; the later ones
			// wrap the graph and then the scenario in DIAGRAM.
			write(f, "<GOALMODEL version='" + v + "'>" + (v.equals("1.0") ? scenario + graph : "<DIAGRAM>" + graph + scenario + "</DIAGRAM>") + "</GOALMODEL>");
			TestApp.edt(() -> {
				frame().open(f);
				assertArrayEquals(v, new String[] { "Old" }, doc().enumGraphs());
				GENode[] nodes = frame().vw.getNodes();
				assertEquals(v, 2, nodes.length);
				// The order of the two nodes is not assumed, so the task is picked by its class.
				GEService.Node task = (GEService.Node)(nodes[0] instanceof GEService.Node ? nodes[0] : nodes[1]);
				assertEquals(v, "Pay", task.getCaption());
				assertEquals(v, "Task", task.getNodeShape().getName());
				assertEquals(v, "Bank", task.getOwner().getCaption());
				assertEquals(v, new java.awt.Rectangle(200, 220, 100, 60), task.getBounds());
				assertEquals(v, !v.equals("1.0"), task.isFillColorAuto());
			});
		}
	}

	@Test
	public void exportIn10LayoutReopens() throws Exception {
		File one = temp("one.goal"), all = temp("all.goal");
		TestApp.edt(() -> {
			try {
				draw();
				out = describe();
				File file = doc().getFile();
				// With false only the current diagram is written; reopening "one" below shows just
				// "New graph" with its two nodes. With true, every diagram is written, and
				// reopening it must match the full description.
				frame().export(one, false);
				frame().export(all, true);
				// Exporting must not change which file the document is bound to.
				assertSame(file, doc().getFile());
				frame().open(one);
				assertArrayEquals(new String[] { "New graph" }, doc().enumGraphs());
				assertEquals(2, frame().vw.getNodes().length);
				frame().open(all);
				assertEquals(out, describe());
			} catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	@Test
	public void recentListKeepsWhatWasOpened() throws Exception {
		File a = temp("a.goal"), b = temp("b.goal");
		TestApp.edt(() -> {
			draw();
			frame().save(a);
			frame().newDocument();
			frame().save(b);
			// Each save puts its path at the head of the recent list, so b, saved last, is first.
			assertEquals(b.getAbsolutePath(), GEApp.getConf().getMRU(0));
			assertEquals(a.getAbsolutePath(), GEApp.getConf().getMRU(1));
			// Clicking the second recent item opens a, which holds both diagrams from draw(), and
			// moves a back to the head of the list and of the menu.
			frame().m_mnuRecent.getItem(1).doClick();
			assertEquals(a, doc().getFile());
			assertEquals(2, doc().getGraphCount());
			assertEquals(a.getAbsolutePath(), GEApp.getConf().getMRU(0));
			assertEquals(b.getAbsolutePath(), GEApp.getConf().getMRU(1));
			assertEquals(a.getAbsolutePath(), frame().m_mnuRecent.getItem(0).getText());
		});
	}

	@Test
	public void autoFillChosenInThePanelIsSavedAsAuto() throws Exception {
		File f = temp("auto.goal");
		TestApp.edt(() -> {
			GENode g = add(GEService.Node.TOOLMODEL_GOAL, 300, 300);
			// Choosing a fixed colour first makes the switch back to index 0 a real change to
			// auto.
			panel(g).cmbFillColor.setSelectedIndex(3);
			panel(g).cmbFillColor.setSelectedIndex(0);
			assertTrue(g.isFillColorAuto());
			frame().save(f);
			frame().open(f);
			assertTrue(frame().vw.getNodes()[0].isFillColorAuto());
		});
	}

	@Test
	public void openingABadFileKeepsTheModelAndItsFile() throws Exception {
		File good = temp("good.goal"), bad = temp("bad.goal");
		// Plain text, not XML; opening it must leave the good model, its file and the head of the
		// recent list unchanged.
		Files.write(bad.toPath(), "not a model".getBytes());
		TestApp.edt(() -> {
			draw();
			frame().save(good);
			frame().open(bad);
			assertEquals(good, doc().getFile());
			assertEquals(2, frame().vw.getNodes().length);
			assertEquals(good.getAbsolutePath(), GEApp.getConf().getMRU(0));
		});
	}
}
