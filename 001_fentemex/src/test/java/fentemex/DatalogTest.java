/*
 * Exercises the Datalog view end to end. Nodes and arcs are inserted through the workspace's
 * insert methods and synthetic mouse events, the generated program is read from the Source tab,
 * and solver runs go through executables under stubs/ whose paths start writes into the
 * configuration. Before each test, start copies the templates beside the application, opens a new
 * document, finds the view among the frame's views and presses DLV so the options load. A Swing
 * timer disposes of and counts any dialog, and stop fails the test if one appeared.
 */
package fentemex;

import static fentemex.GERelation.Connector.*;
import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Datalog view: its Source text, the solver runs through the stand-ins in stubs/ (gringo and
 * clasp must be installed), the exports and the settings kept in the document.
 */
public class DatalogTest {
	/**
	 * The working directory is taken as the project root; templates and stub executables are
	 * resolved against it.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"));
	GEDatalogView view;
	/**
	 * Incremented by the timer on the event thread and read in stop after the timer has been
	 * stopped.
	 */
	int dialogs;
	/** Closes any dialog a step opens (an alert would block the test) and counts it. */
	Timer closer = new Timer(300, e -> {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) { dialogs++; w.dispose(); }
	});

	@Before
	public void start() throws Exception {
		TestApp.start();
		// Copies the templates beside the application, overwriting what is there, so each test
		// starts from the project's copies.
		File tpl = new File(GEApp.location, "datalog/templates");
		tpl.mkdirs();
		for (File f : new File(ROOT, "datalog/templates").listFiles())
			Files.copy(f.toPath(), new File(tpl, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		XmlNode conf = GEApp.getConf().xml();
		// Solver paths go into the configuration before the document is created and DLV is
		// pressed.
		conf.child("DATALOG/DLV/EXECUTABLE").setValue(new File(ROOT, "stubs/dlv").getPath());
		conf.child("DATALOG/SMODELS/EXECUTABLE").setValue(new File(ROOT, "stubs/smodels").getPath());
		conf.child("DATALOG/SMODELS/LPARSE").setValue(new File(ROOT, "stubs/lparse").getPath());
		TestApp.edt(() -> {
			GEApp.getFrame().newDocument();
			// If several views match, the last one is kept.
			for (Object v : GEApp.getFrame().m_views) if (v instanceof GEDatalogView) view = (GEDatalogView)v;
			press("DLV");	// reloads the options from the templates copied above
			view.m_flpFiles.clear();
			press("DLV");	// and keeps no extra files for DLV
			// Starts condition handling in Auto mode; the condition test relies on this.
			view.triUseConditions.chkAuto.doClick();
		});
		// Started only after setup; from here on it checks for showing dialogs every 300 ms.
		closer.start();
	}

	@After
	public void stop() throws Exception {
		closer.stop();
		TestApp.edt(() -> {
			GEApp.getFrame().m_tabs.setSelectedIndex(0);
			GEApp.getFrame().newDocument();
		});
		// Any dialog the timer closed during the test fails it here, once the reset has run.
		assertEquals("dialogs opened", 0, dialogs);
	}

	/**
	 * beginInsert arms the tool, then evtNewGoal places a fresh instance at the point. Captions
	 * show lower-cased in the generated facts, so "A" becomes a.
	 */
	static GENode add(GEToolModel tm, String caption, int x, int y) {
		GEApp.getWorkspace().beginInsert(tm);
		GENode n = GEApp.getWorkspace().evtNewGoal((GENode)tm.createInstance(), new Point(x, y));
		n.setCaption(caption);
		return n;
	}

	static void mouse(int id, Point p) {
		GEGraphEditor vw = GEApp.getWorkspace();
		MouseEvent e = new MouseEvent(vw, id, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
		// Calls the process methods directly, so listeners run at once without going through
		// dispatch; drags go to motion listeners and everything else to mouse listeners.
		if (id == MouseEvent.MOUSE_DRAGGED) vw.processMouseMotionEvent(e); else vw.processMouseEvent(e);
	}

	static Point centre(GENode n) {
		return new Point(n.getX() + n.getWidth() / 2, n.getY() + n.getHeight() / 2);
	}

	/** Draws an arc with the tool from n1 to n2 as the user does. */
	static GERelation.DataModel arc(GEToolModel tm, GENode n1, GENode n2) {
		GEApp.getWorkspace().beginInsert(tm);
		mouse(MouseEvent.MOUSE_PRESSED, centre(n1));
		mouse(MouseEvent.MOUSE_DRAGGED, centre(n2));
		mouse(MouseEvent.MOUSE_RELEASED, centre(n2));
		// The arc tool leaves the new connector active, and its relation is returned.
		return ((GERelation.Connector)GEApp.getWorkspace().getActiveObject()).getRelation();
	}

	/** Agents A and B, goal G, and A's delegation permission to B for G, with no id. */
	static GERelation.DataModel delegation() {
		GENode a = add(GEActor.Node.TOOLMODEL_AGENT, "A", 100, 100);
		GENode b = add(GEActor.Node.TOOLMODEL_AGENT, "B", 500, 100);
		GENode g = add(GEService.Node.TOOLMODEL_GOAL, "G", 300, 300);
		arc(GERelation.Connector.TOOLMODEL_DELEGATION_PERMISSION, a, g);
		// A to G and then G to B form one relation from A to B for G; the relation from the second
		// arc is returned, and its guid gives the id used in the facts.
		return arc(GERelation.Connector.TOOLMODEL_DELEGATION_PERMISSION, g, b);
	}

	/** A click on a toolbar button of the view: the buttons act on mouse release. */
	void press(String text) {
		for (Component c : view.tbrActions.getComponents()) {
			if (!(c instanceof AbstractButton) || !text.equals(((AbstractButton)c).getText())) continue;
			((AbstractButton)c).setSelected(true);
			for (MouseListener l : c.getMouseListeners())
				if (l instanceof GEDatalogView.CommandListener) l.mouseReleased(null);
		}
	}

	/** The text shown, with white space runs as single spaces. */
	static String text(JEditorPane pane) {
		try {
			Document d = pane.getDocument();
			// Collapsing white space lets assertions match strings such as "agent( a )" whatever
			// the line breaks.
			return d.getText(0, d.getLength()).trim().replaceAll("\\s+", " ");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Selects a tab of the view (0 Source, 1 Options, 2 Output), leaving another first. */
	void showTab(int i) {
		JTabbedPane tab = (JTabbedPane)((BorderLayout)view.pnlContainer.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		// Selects another tab first so that selecting i is a real change and the tab is refreshed;
		// for i = 1 that other tab is 0.
		tab.setSelectedIndex(i == 1 ? 0 : 1);
		tab.setSelectedIndex(i);
	}

	static String read(File f) throws Exception {
		// Decodes with the platform default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void sourceTabHoldsTheFactOfEachKind() throws Exception {
		TestApp.edt(() -> {
			GENode a = add(GEActor.Node.TOOLMODEL_ACTOR, "A", 100, 80);
			GENode b = add(GEActor.Node.TOOLMODEL_AGENT, "B", 1400, 80);
			((GEActor.DataModel)b.getData()).setMonitoring(true);
			add(GEActor.Node.TOOLMODEL_ROLE, "R", 100, 1100);
			add(GEActor.Node.TOOLMODEL_POSITION, "P", 1400, 1100);
			add(GEService.Node.TOOLMODEL_SOFTGOAL, "Soft", 300, 1100);
			add(GEService.Node.TOOLMODEL_TASK, "Task", 500, 1100);
			add(GEService.Node.TOOLMODEL_RESOURCE, "Res", 700, 1100);
			GEToolModel[] ternary = { TOOLMODEL_DEPENDENCY, TOOLMODEL_DELEGATION_EXECUTION,
					TOOLMODEL_DELEGATION_PERMISSION, TOOLMODEL_TRUST_EXECUTION, TOOLMODEL_TRUST_PERMISSION,
					TOOLMODEL_TRUST_MONITOR, TOOLMODEL_DISTRUST_EXECUTION, TOOLMODEL_DISTRUST_PERMISSION,
					TOOLMODEL_MONITORING_EXECUTION, TOOLMODEL_MONITORING_PERMISSION };
			for (int i = 0; i < ternary.length; i++) {
				// Goals are spaced 120 px apart and alternate between rows at y 300 and 450.
				GENode g = add(GEService.Node.TOOLMODEL_GOAL, "G" + i, 150 + 120 * i, 300 + i % 2 * 150);
				// Each ternary kind draws A to Gi and then Gi to B, giving a fact over a, b and
				// gi.
				arc(ternary[i], a, g);
				arc(ternary[i], g, b);
			}
			GEToolModel[] owns = { TOOLMODEL_OWNERSHIP, TOOLMODEL_PROVIDE, TOOLMODEL_PRETEND };
			for (int i = 0; i < owns.length; i++) arc(owns[i], a, add(GEService.Node.TOOLMODEL_GOAL, "O" + i, 300 + 200 * i, 650));
			arc(TOOLMODEL_ASSOCIATION, a, b);
			GENode s1 = add(GEService.Node.TOOLMODEL_GOAL, "S1", 200, 850), s2 = add(GEService.Node.TOOLMODEL_GOAL, "S2", 400, 850);
			arc(TOOLMODEL_COMPOSITION, s1, s2);
			arc(TOOLMODEL_COMPOSITION, s2, add(GEService.Node.TOOLMODEL_GOAL, "S3", 600, 850));
			GEService.Node or = (GEService.Node)add(GEService.Node.TOOLMODEL_GOAL, "S4", 800, 850);
			// The OR operator turns the composition into an or_subgoal fact instead of
			// and_decomposition1.
			or.setOp(GEService.opOR);
			arc(TOOLMODEL_COMPOSITION, add(GEService.Node.TOOLMODEL_GOAL, "S5", 1000, 850), or);
			// Frame tab 1 is the Datalog view; its Source text is read after switching to it.
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			String src = text(view.txtSource);
			for (String fact : new String[] { "actor( a ).", "agent( b ).", "monitor( b ).", "role( r ).",
					"position( p ).", "goal( g0 ).", "softgoal( soft ).", "task( task ).", "resource( res ).",
					"depends( a, b, g0).", "full_del_exec( a, b, g1).", "full_trust_exec( a, b, g3).",
					"full_trust_perm( a, b, g4).", "full_trust_mon( a, b, g5).", "distrust_exec( a, b, g6).",
					"distrust_perm( a, b, g7).", "monitoring_exec( a, b, g8).", "monitoring_perm( a, b, g9).",
					"owns( a, o0).", "provides( a, o1).", "pretends( a, o2).", "is_part_of( a, b).",
					"and_decomposition1( s2, s1).", "and_decomposition1( s3, s2).", "or_subgoal( s5, s4)." })
				assertTrue(fact + " in " + src, src.contains(fact));
			// The permission fact carries an id, and a separate id fact repeats it; the
			// backreference \1 ties the two together.
			assertTrue(src, src.matches(".*full_del_perm\\( (id\\d+), a, b, g2\\)\\..* id\\( \\1\\)\\..*"));
		});
	}

	@Test
	public void dlvAndSmodelsRunsShowTheAtomsTheFiltersLetThrough() throws Exception {
		File out = File.createTempFile("output", ".html");
		TestApp.edt(() -> {
			String id = "id" + delegation().getGuid();
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			for (String solver : new String[] { "DLV", "Smodels" }) {
				press(solver);
				// Pressing a solver button clears the previous output.
				assertEquals(solver + " cleared", "", text(view.txtOutput));
				press("Start");
				String atoms = text(view.txtOutput);
				for (String atom : new String[] { "agent( a )", "agent( b )", "goal( g )",
						"full_del_perm( " + id + ", a, b, g )", "id( " + id + " )" })
					assertTrue(solver + ": " + atom + " in " + atoms, atoms.contains(atom));
			}
			((CheckBoxList)view.m_clbOutProp.get(0)).getComponent("goal").setSelected(false);
			showTab(2);
			assertFalse(text(view.txtOutput).contains("goal( g )"));
			assertTrue(text(view.txtOutput).contains("agent( a )"));
			// The export writes HTML with bold predicate names and applies the same filter.
			view.new ExportDlOutput().saveAs(out.getPath());
		});
		assertTrue(read(out).contains("<b>agent</b>( a )"));
		assertFalse(read(out).contains("<b>goal</b>"));
	}

	@Test
	public void extraFilesReachTheSolver() throws Exception {
		File dir = new File(GEApp.location, "my rules");
		dir.mkdirs();
		File extra = new File(dir, "extra.dl"), models = new File(dir, "models.txt");
		Files.write(extra.toPath(), "agent(c).\n".getBytes());
		// Two entries on the first line and one on the third, with a blank line between them, give
		// three models in all.
		Files.write(models.toPath(), "a.dl=m1,m2\n\nb.dl=m3\n".getBytes());
		GEApp.getConf().xml().child("DATALOG/CMODELS1/EXECUTABLE").setValue(new File(ROOT, "stubs/cmodels-1").getPath());
		GEApp.getConf().xml().child("DATALOG/CMODELS1/LPARSE").setValue(new File(ROOT, "stubs/lparse").getPath());
		TestApp.edt(() -> {
			assertEquals(3, new ModelsPanel().getList(models.getPath()).size());
			press("Cmodels-1");
			// The extra file supplies agent(c), which must show up in the solver's output.
			view.m_flpFiles.addFile(extra.getPath());
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			press("Start");
			assertTrue(text(view.txtOutput).contains("agent( c )"));
			// Clears the list and returns to DLV so the extra file does not carry over into later
			// runs.
			view.m_flpFiles.clear();
			press("DLV");
		});
	}

	@Test
	public void conditionOptionTurnsARelationIntoARule() throws Exception {
		TestApp.edt(() -> {
			GERelation.DataModel dp = delegation();
			dp.getDlProperties().item("condition", true).setValue("agent(A1), agent(A2), goal(S)");
			String fact = "full_del_perm( id" + dp.getGuid() + ", a, b, g).";
			String rule = "full_del_perm( id" + dp.getGuid() + ", A1, A2, S) :- agent(A1), agent(A2), goal(S).";
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			// Auto mode with the relation's use-condition flag unset writes a plain fact.
			assertTrue("auto, flag off", text(view.txtSource).contains(fact));
			// Yes writes the rule for a relation that has a condition, whatever its flag says.
			view.triUseConditions.chkYes.doClick();
			showTab(0);
			assertTrue("always", text(view.txtSource).contains(rule));
			// With the flag set, No still gives the fact, and Auto then gives the rule.
			dp.getDlProperties().item("use-condition", true).setValue("true");
			view.triUseConditions.chkNo.doClick();
			showTab(0);
			assertTrue("never", text(view.txtSource).contains(fact));
			view.triUseConditions.chkAuto.doClick();
			showTab(0);
			assertTrue("auto, flag on", text(view.txtSource).contains(rule));
		});
	}

	@Test
	public void exportSourceWritesThePlainProgram() throws Exception {
		File dl = File.createTempFile("source", ".dl");
		TestApp.edt(() -> {
			add(GEActor.Node.TOOLMODEL_AGENT, "Alice", 100, 100);
			view.new ExportDlSource().saveAs(dl.getPath());
		});
		// "Alice" becomes the atom alice; the file ends with three newlines.
		assertEquals("agent( alice ).\n\n\n", read(dl));
		// The button made by the action's add carries the action's tooltip.
		assertEquals("Export Datalog source", view.new ExportDlSource().add(new javax.swing.JToolBar(), new javax.swing.JButton()).getToolTipText());
	}

	@Test
	public void settingsComeBackWithTheDocument() throws Exception {
		File f = File.createTempFile("model", ".goal");
		TestApp.edt(() -> {
			view.triUseConditions.chkYes.doClick();
			view.m_flpFiles.clear();
			view.m_flpFiles.addFile("/tmp/extra.dl");
			// The condition mode and the extra files are saved in the document; after both are
			// changed, open must restore them.
			GEApp.getFrame().save(f);
			view.triUseConditions.chkNo.doClick();
			view.m_flpFiles.clear();
			GEApp.getFrame().open(f);
			assertEquals(YesNoAutoPanel.YES, view.m_use_conditions.get());
			assertEquals(Arrays.asList("/tmp/extra.dl"), view.m_flpFiles.getFiles());
		});
	}

	@Test
	public void fileTakenOffTheListStaysOffAfterSwitchingSolvers() throws Exception {
		TestApp.edt(() -> {
			FileListPanel files = view.m_flpFiles;
			files.clear();
			files.addFile("/tmp/a.dl");
			files.addFile("/tmp/b.dl");
			press("Cmodels-1");
			// Cmodels-1 keeps its own file list, which starts out empty.
			assertTrue(files.getFiles().isEmpty());
			press("DLV");
			// Returning to DLV brings its two files back in order.
			assertEquals(Arrays.asList("/tmp/a.dl", "/tmp/b.dl"), files.getFiles());
			// Removes index 1, which is /tmp/b.dl; switching solvers must not restore it.
			files.m_attributes.setSelectedIndex(1);
			files.new RemoveSelectedItems().action();
			press("Cmodels-1");
			press("DLV");
			assertEquals(Arrays.asList("/tmp/a.dl"), files.getFiles());
		});
	}
}
