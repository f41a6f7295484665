package fentemex;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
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
	static final File ROOT = new File(System.getProperty("user.dir"));
	GEDatalogView view;
	int dialogs;
	/** Closes any dialog a step opens (an alert would block the test) and counts it. */
	Timer closer = new Timer(300, e -> {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) { dialogs++; w.dispose(); }
	});

	@Before
	public void start() throws Exception {
		TestApp.start();
		File tpl = new File(GEApp.location, "datalog/templates");
		tpl.mkdirs();
		for (File f : new File(ROOT, "datalog/templates").listFiles())
			Files.copy(f.toPath(), new File(tpl, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		XmlNode conf = GEApp.getConf().xml();
		conf.child("DATALOG/DLV/EXECUTABLE").setValue(new File(ROOT, "stubs/dlv").getPath());
		conf.child("DATALOG/SMODELS/EXECUTABLE").setValue(new File(ROOT, "stubs/smodels").getPath());
		conf.child("DATALOG/SMODELS/LPARSE").setValue(new File(ROOT, "stubs/lparse").getPath());
		TestApp.edt(() -> {
			GEApp.getFrame().newDocument();
			for (Object v : GEApp.getFrame().m_views) if (v instanceof GEDatalogView) view = (GEDatalogView)v;
			press("DLV");	// reloads the options from the templates copied above
			view.m_flpFiles.clear();
			press("DLV");	// and keeps no extra files for DLV
		});
		closer.start();
	}

	@After
	public void stop() throws Exception {
		closer.stop();
		TestApp.edt(() -> {
			GEApp.getFrame().m_tabs.setSelectedIndex(0);
			GEApp.getFrame().newDocument();
		});
		assertEquals("dialogs opened", 0, dialogs);
	}

	static GENode add(GEToolModel tm, String caption, int x, int y) {
		GEApp.getWorkspace().beginInsert(tm);
		GENode n = GEApp.getWorkspace().evtNewGoal((GENode)tm.createInstance(), new Point(x, y));
		n.setCaption(caption);
		return n;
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
			return d.getText(0, d.getLength()).trim().replaceAll("\\s+", " ");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void showOutputTab() {
		JTabbedPane tab = (JTabbedPane)((BorderLayout)view.pnlContainer.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		tab.setSelectedIndex(0);
		tab.setSelectedIndex(2);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void sourceTabHoldsTheFactOfEachKind() throws Exception {
		TestApp.edt(() -> {
			add(GEActor.Node.TOOLMODEL_ACTOR, "Bank", 100, 100);
			GENode alice = add(GEActor.Node.TOOLMODEL_AGENT, "Alice", 300, 100);
			((GEActor.DataModel)alice.getData()).isMonitoring(true);
			add(GEActor.Node.TOOLMODEL_ROLE, "Clerk", 500, 100);
			add(GEActor.Node.TOOLMODEL_POSITION, "Teller", 700, 100);
			add(GEService.Node.TOOLMODEL_GOAL, "Pay bill", 100, 400);
			add(GEService.Node.TOOLMODEL_SOFTGOAL, "Fast", 300, 400);
			add(GEService.Node.TOOLMODEL_TASK, "Sign", 500, 400);
			add(GEService.Node.TOOLMODEL_RESOURCE, "Cash", 700, 400);
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			String src = text(view.txtXml);
			for (String fact : new String[] { "actor( bank ).", "agent( alice ).", "monitor( alice ).",
					"role( clerk ).", "position( teller ).", "goal( pay_bill ).", "softgoal( fast ).",
					"task( sign ).", "resource( cash )." })
				assertTrue(fact + " in " + src, src.contains(fact));
		});
	}

	@Test
	public void dlvAndSmodelsRunsShowTheAtomsTheFiltersLetThrough() throws Exception {
		File out = File.createTempFile("output", ".html");
		TestApp.edt(() -> {
			add(GEActor.Node.TOOLMODEL_AGENT, "Alice", 100, 100);
			add(GEService.Node.TOOLMODEL_GOAL, "Pay bill", 100, 400);
			GEApp.getFrame().m_tabs.setSelectedIndex(1);
			for (String solver : new String[] { "DLV", "Smodels" }) {
				press(solver);
				assertEquals(solver + " cleared", "", text(view.txtOutput));
				press("Start");
				assertEquals(solver, "agent( alice ) goal( pay_bill )", text(view.txtOutput));
			}
			((CheckBoxList)view.m_clbOutProp.get(0)).getComponent("goal").setSelected(false);
			showOutputTab();
			assertEquals("agent( alice )", text(view.txtOutput));
			view.new ExportDlOutput().saveAs(out.getPath());
		});
		assertTrue(read(out).contains("alice"));
		assertFalse(read(out).contains("pay_bill"));
	}

	@Test
	public void exportSourceWritesThePlainProgram() throws Exception {
		File dl = File.createTempFile("source", ".dl");
		TestApp.edt(() -> {
			add(GEActor.Node.TOOLMODEL_AGENT, "Alice", 100, 100);
			view.new ExportDlSource().saveAs(dl.getPath());
		});
		assertEquals("agent( alice ).\n\n\n", read(dl));
	}

	@Test
	public void settingsComeBackWithTheDocument() throws Exception {
		File f = File.createTempFile("model", ".goal");
		TestApp.edt(() -> {
			view.triUseConditions.chkYes.doClick();
			view.m_flpFiles.clear();
			view.m_flpFiles.addFile("/tmp/extra.dl");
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
			assertTrue(files.getFiles().isEmpty());
			press("DLV");
			assertEquals(Arrays.asList("/tmp/a.dl", "/tmp/b.dl"), files.getFiles());
			files.m_attributes.setSelectedIndex(1);
			files.new RemoveSelectedItems().action();
			press("Cmodels-1");
			press("DLV");
			assertEquals(Arrays.asList("/tmp/a.dl"), files.getFiles());
		});
	}
}
