/*
 * Drives the running program's frame through its view tabs, the summary, the overview window,
 * printing and the configuration dialog's cell editors, by sending events and calls on the event
 * thread and then checking state, pixels and the saved file. Every test begins and ends with a new
 * document in the one program that TestApp starts. The add and click helpers place nodes without a
 * real mouse. The dialog helpers answer windows that open while an event-thread task is still
 * running. Tests that swap shared state (a view in m_views, the RepaintManager, configuration
 * values) put it back in finally blocks.
 */
package fentemex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.RepaintManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The view tabs, the summary, the overview window, printing and the configuration dialog.
 */
public class ViewsTest {
	static GEFrame frame() { return GEApp.getFrame(); }

	@Before
	public void fresh() throws Exception {
		// Only the first call starts the program; later calls return at once because the frame
		// already exists.
		TestApp.start();
		// An empty document keeps nodes left by an earlier test out of the counts and pixels
		// checked here.
		TestApp.edt(() -> frame().newDocument());
	}

	/**
	 * Other test classes in this JVM expect the program as it starts.
	 */
	@After
	public void clear() throws Exception {
		TestApp.edt(() -> frame().newDocument());
	}

	/**
	 * A left click on the canvas, as the mouse gives it.
	 */
	static void click(int x, int y) {
		GEGraphEditor vw = frame().vw;
		// A press and then a release at the same point with button 1 make one click;
		// processMouseEvent is called directly, so no window focus or real mouse is needed.
		vw.processMouseEvent(new MouseEvent(vw, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		vw.processMouseEvent(new MouseEvent(vw, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static GENode add(GEToolModel tm, int x, int y) {
		// Arms insertion of the tool's node, clicks at (x, y) and returns the active object, cast
		// to GENode, as the node just placed.
		frame().vw.beginInsert(tm);
		click(x, y);
		return (GENode)frame().vw.getActiveObject();
	}

	@Test
	public void tabChangeDeactivatesOldViewAndActivatesNew() throws Exception {
		// Holds, in call order, the name of each GEView method that the frame calls on the proxied
		// summary view.
		List calls = new ArrayList();
		GEView[] summary = new GEView[1];
		TestApp.edt(() -> {
			add(GEService.Node.TOOLMODEL_GOAL, 200, 200);
			summary[0] = (GEView)frame().m_views.get(2);
			// The summary view at index 2 is swapped for a dynamic proxy that logs each call and
			// forwards it to the real view.
			frame().m_views.set(2, Proxy.newProxyInstance(GEView.class.getClassLoader(), new Class[] {GEView.class}, (p, m, a) -> {
				calls.add(m.getName());
				return m.invoke(summary[0], a);
			}));
		});
		try {
			TestApp.edt(() -> {
				// Only index 2 is proxied, so the diagram view being left adds nothing to the
				// list.
				frame().m_tabs.setSelectedIndex(2);
				assertEquals("[evtActivated]", calls.toString());
				assertSame(frame().m_views.get(2), frame().getView());
				// Leaving tab 2 adds evtDeactivated; tab 1 is the Datalog view, whose source text
				// names the goal added above.
				frame().m_tabs.setSelectedIndex(1);
				assertEquals("[evtActivated, evtDeactivated]", calls.toString());
				assertTrue(frame().getView() instanceof GEDatalogView);
				assertTrue(((GEDatalogView)frame().getView()).txtSource.getText().contains("goal_1"));
				frame().m_tabs.setSelectedIndex(0);
				assertTrue(frame().getView() instanceof GEFrame.DiagramView);
				// The summary reloaded the canvas: the diagram shows the page panel again.
				assertSame(GEPage._prpPage, frame().getPropView());
			});
		} finally {
			// The real summary is put back even when an assertion fails, because later tests cast
			// m_views.get(2) to GESummaryView.
			TestApp.edt(() -> frame().m_views.set(2, summary[0]));
		}
	}

	@Test
	public void summaryShowsEveryDiagramAndKeepsTheCurrentOne() throws Exception {
		TestApp.edt(() -> {
			add(GEService.Node.TOOLMODEL_GOAL, 200, 200);
			// A second diagram, "New graph", is created and the actor is placed in it, as the
			// checks at the end confirm.
			new GEPage_PropEditor().new NewDiagram().mouseReleased(null);
			add(GEActor.Node.TOOLMODEL_ACTOR, 300, 300);
			// Visiting the summary tab builds its panel; going back to tab 0 reloads the current
			// diagram.
			frame().m_tabs.setSelectedIndex(2);
			frame().m_tabs.setSelectedIndex(0);
			GESummaryView.SummaryPanel sp = ((GESummaryView)frame().m_views.get(2)).m_summary;
			// The loop reads one GraphPanel per diagram at positions 1 and 2, in the order Main
			// and then New graph.
			assertEquals(3, sp.getComponentCount());
			String[] names = {"Main", "New graph"};
			for (int i = 0; i < 2; i++) {
				GESummaryView.SummaryPanel.GraphPanel gp = (GESummaryView.SummaryPanel.GraphPanel)sp.getComponent(i + 1);
				assertTrue(((JEditorPane)gp.getComponent(1)).getText().contains(names[i]));
				GESummaryView.ImageLabel label = (GESummaryView.ImageLabel)gp.getComponent(0);
				BufferedImage img = (BufferedImage)label.m_img;
				// More than 100 non-white pixels show that the snapshot drew the diagram instead
				// of staying blank.
				assertTrue(names[i], countNot(img, Color.WHITE) > 100);
				// A row taller than the label's width shows the whole snapshot at its own shape.
				label.setSize(200, 400);
				BufferedImage shown = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
				label.paint(shown.getGraphics());
				// The top 200 by 200 pixels of the 200 wide, 400 tall label match the snapshot, so
				// the image is drawn unscaled at the top.
				assertArrayEquals(img.getRGB(0, 0, 200, 200, null, 0, 200), shown.getRGB(0, 0, 200, 200, null, 0, 200));
			}
			// Bold makes the selected text bold.
			GESummaryView sv = (GESummaryView)frame().m_views.get(2);
			sv.m_editor.setText("plain words");
			// Offsets 1 to 6 cover "plain" in the editor's document, as the check below confirms.
			sv.m_editor.select(1, 6);
			sv.new FontBold().action();
			assertTrue(sv.m_editor.getText(), sv.m_editor.getText().contains("<b>plain</b> words"));
			// Visiting the summary left the current diagram in place, with its single actor node.
			assertEquals("New graph", GEApp.getDocument().getGraph().getName());
			assertEquals(1, frame().vw.getNodes().length);
			assertTrue(frame().vw.getNodes()[0] instanceof GEActor.Node);
		});
	}

	/**
	 * Compares each pixel's ARGB value; TYPE_INT_RGB images report opaque alpha, so white pixels
	 * equal Color.WHITE.getRGB().
	 */
	static int countNot(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if (img.getRGB(x, y) != c.getRGB()) n++;
		return n;
	}

	/**
	 * Records every component that asks to be repainted, then passes the request on so painting
	 * still happens.
	 */
	static class DirtyRecorder extends RepaintManager {
		Set m_dirty = new HashSet();

		public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
			m_dirty.add(c);
			super.addDirtyRegion(c, x, y, w, h);
		}
	}

	@Test
	public void overviewRepaintsWhenTheGraphChanges() throws Exception {
		DirtyRecorder rm = new DirtyRecorder();
		// Kept so it can be put back, because the current manager is shared by all of Swing.
		RepaintManager old = RepaintManager.currentManager(frame().vw);
		GEPanoramicView[] pv = new GEPanoramicView[1];
		try {
			TestApp.edt(() -> {
				// The overview window is created before the recorder is installed, so only the
				// later graph changes are recorded.
				pv[0] = new GEPanoramicView(frame());
				RepaintManager.setCurrentManager(rm);
				GENode g = add(GEService.Node.TOOLMODEL_GOAL, 100, 100);
				assertTrue(rm.m_dirty.contains(pv[0].m_viewer));
				rm.m_dirty.clear();
				((GEService.Node.PropertiesPanel)g.getPropertiesPanel()).cmbFillColor.setSelectedIndex(6);
				// A fill color changed through the node's properties panel must also mark the
				// overview's viewer for repainting.
				assertTrue(rm.m_dirty.contains(pv[0].m_viewer));
			});
		} finally {
			TestApp.edt(() -> {
				// Put back even when an assertion fails, together with closing the overview
				// window.
				RepaintManager.setCurrentManager(old);
				pv[0].dispose();
			});
		}
	}

	@Test
	public void overviewShowsTheWholeDiagramScaledDown() throws Exception {
		TestApp.edt(() -> {
			add(GEService.Node.TOOLMODEL_GOAL, 900, 700);
			GEPanoramicView pv = new GEPanoramicView(frame());
			BufferedImage img = new BufferedImage(pv.m_viewer.getWidth(), pv.m_viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
			boolean grid = frame().vw.isGridVisible();
			// The grid is hidden while painting so its lines don't count as drawn pixels; its
			// setting is restored before the check.
			frame().vw.setGridVisible(false);
			pv.m_viewer.paint(img.getGraphics());
			frame().vw.setGridVisible(grid);
			pv.dispose();
			assertTrue(countNot(img, Color.WHITE) > 100);
		});
	}

	@Test
	public void printDrawsOnePageWithTheWholeGraphAndRestoresTheView() throws Exception {
		TestApp.edt(() -> {
			GENode n = add(GEService.Node.TOOLMODEL_RESOURCE, 200, 200);
			// Selecting the background object leaves the node unselected before printing.
			frame().vw.setSelection(frame().vw.getBgObject());
			// A zoom of 2 and a visible grid let the test check that print puts both back.
			frame().vw.setZoom(2.0);
			frame().vw.setGridVisible(true);
			PageFormat pf = new PageFormat();
			// The page image is the default PageFormat's full size in points, filled white so only
			// drawn pixels differ.
			BufferedImage page = new BufferedImage((int)pf.getWidth(), (int)pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = page.createGraphics();
			gr.setColor(Color.WHITE);
			gr.fillRect(0, 0, page.getWidth(), page.getHeight());
			try {
				assertEquals(Printable.PAGE_EXISTS, new GEPrintJob().print(gr, pf, 0));
				// Only page index 0 exists; index 1 reports NO_SUCH_PAGE.
				assertEquals(Printable.NO_SUCH_PAGE, new GEPrintJob().print(gr, pf, 1));
			} catch (Exception ex) {
				// print declares PrinterException, which a Runnable can't throw, so it is wrapped.
				throw new RuntimeException(ex);
			}
			assertEquals(2.0, frame().vw.getZoom(), 0);
			assertTrue(frame().vw.isGridVisible());
			// The zoom is set back to 1 for later tests in the same program.
			frame().vw.setZoom(1.0);
			// The node fills the printable width, its right-hand border included.
			double iw = pf.getImageableWidth();
			// The node is scaled to the imageable width, so its printed height is height * iw /
			// width, and y lies a third of the way down it. On the default 468-point-wide area
			// with imageable top 72, a 100 by 60 node prints 280.8 tall and y = (int)(72 + 93.6) =
			// 165.
			int y = (int)(pf.getImageableY() + n.getHeight() * iw / n.getWidth() / 3);
			// Starts at the last pixel column inside the imageable area and walks left past white
			// pixels to the first drawn one.
			int right = (int)(pf.getImageableX() + iw) - 1;
			while (right > 0 && page.getRGB(right, y) == Color.WHITE.getRGB()) right--;
			// The first drawn pixel lies in the right-most 5% of the area, so the node spans
			// almost the whole width.
			assertTrue(right > pf.getImageableX() + iw * 0.95);
			Color border = new Color(page.getRGB(right, y));
			// A sum of red, green and blue below 400, out of 765, marks a dark contour pixel
			// instead of a light fill.
			assertTrue(border + " is no contour", border.getRed() + border.getGreen() + border.getBlue() < 400);
		});
	}

	static GEConfDialog openOptions() throws Exception {
		// Shown through invokeLater so the test thread is not held while the dialog is open; the
		// thread then polls every 50 ms, for about 5 seconds at most.
		TestApp.edt(() -> javax.swing.SwingUtilities.invokeLater(() -> GEApp.getConf().showDialog(frame())));
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) if (w instanceof GEConfDialog && w.isShowing()) return (GEConfDialog)w;
			Thread.sleep(50);
		}
		throw new AssertionError("no options dialog");
	}

	/**
	 * Walks the rows from 1 and expands each row whose XML path is a prefix of the target; its
	 * children appear as later rows in the same loop, because getRowCount is read again on each
	 * pass. For DIAGRAM/COLORS/FILL, DIAGRAM is expanded, then COLORS, and then FILL matches.
	 * Returns -1 if no row matches.
	 */
	static int expandTo(GEConfDialog.ConfTreeTable t, String path) {
		TreeTableModelAdapter m = (TreeTableModelAdapter)t.getModel();
		for (int r = 1; r < t.getRowCount(); r++) {
			String p = m.getXmlPathForRow(r);
			if (p.equals(path)) return r;
			if (path.startsWith(p + "/")) t.m_tree.expandRow(r);
		}
		return -1;
	}

	static void waitClosed(GEConfDialog dlg) throws Exception {
		// Waits up to about 5 seconds for the dialog to be disposed, then runs an empty
		// event-thread task so the events queued by closing have run.
		for (int i = 0; i < 100 && dlg.isDisplayable(); i++) Thread.sleep(50);
		TestApp.edt(() -> { });
	}

	@Test
	public void optionsEditedInTheTreeTableAreSavedAndUsedForNewNodes() throws Exception {
		File ini = new File(GEApp.location, "conf.ini");
		// The old fill color and directory are kept so the finally block can restore them.
		Color oldFill = GENode.defFillColor.getColor();
		String oldDir = GEApp.getConf().xml().child("PROJECTS/DIRECTORY").getValue();
		GEConfDialog dlg = openOptions();
		TestApp.edt(() -> {
			GEConfDialog.ConfTreeTable t = (GEConfDialog.ConfTreeTable)((GEConfDialog.GEConfDialogTree)dlg.panels[0]).m_tree_panel.m_tree;
			int rows = t.getRowCount();
			int r = expandTo(t, "DIAGRAM/COLORS/FILL");
			assertTrue(t.getRowCount() > rows);
			// The tree column is never edited as text.
			assertFalse(t.editCellAt(r, 0));
			assertTrue(t.editCellAt(r, 1));
			((GEConfDialog.ColorCellEditor)t.getCellEditor()).m_colorbox.selectColor(0xff00ff00);
			// Choosing a color in the editor's box ends editing by itself, with no stopCellEditing
			// call.
			assertFalse(t.isEditing());
			r = expandTo(t, "PROJECTS/DIRECTORY");
			assertTrue(t.editCellAt(r, 1));
			((GEConfDialog.FileCellEditor)t.getCellEditor()).m_text.setText("/tmp/my projects");
			// The file editor needs an explicit stop to commit the typed path.
			t.getCellEditor().stopCellEditing();
			dlg.btnOk.doClick();
		});
		waitClosed(dlg);
		try {
			// Reads conf.ini back from disk, so the check covers what was written and not only
			// what is in memory.
			XmlNode saved = new XmlNode(ini);
			// Colors are stored as the decimal string of the ARGB int.
			assertEquals(String.valueOf(0xff00ff00), saved.child("DIAGRAM/COLORS/FILL").getValue());
			assertEquals("/tmp/my projects", saved.child("PROJECTS/DIRECTORY").getValue());
			TestApp.edt(() -> {
				GENode g = add(GEService.Node.TOOLMODEL_GOAL, 200, 200);
				assertEquals(0xff00ff00, g.getPreferredFillColor().getRGB());
			});
			// Cancel keeps the configuration as it was.
			GEConfDialog dlg2 = openOptions();
			TestApp.edt(() -> {
				GEConfDialog.ConfTreeTable t = (GEConfDialog.ConfTreeTable)((GEConfDialog.GEConfDialogTree)dlg2.panels[0]).m_tree_panel.m_tree;
				// Changes the model directly, without a cell editor, before pressing Cancel.
				t.getModel().setValueAt("elsewhere", expandTo(t, "PROJECTS/DIRECTORY"), 1);
				dlg2.btnCancel.doClick();
			});
			waitClosed(dlg2);
			// The value saved by the earlier OK is still the one in memory.
			assertEquals("/tmp/my projects", GEApp.getConf().xml().child("PROJECTS/DIRECTORY").getValue());
		} finally {
			TestApp.edt(() -> {
				// Restores the file, the in-memory values and the node default, so later tests and
				// runs start from the old configuration.
				GEApp.getConf().xml().child("DIAGRAM/COLORS/FILL").setValue(String.valueOf(oldFill.getRGB()));
				GEApp.getConf().xml().child("PROJECTS/DIRECTORY").setValue(oldDir);
				GENode.defFillColor.setColor(oldFill);
				GEApp.getConf().save();
			});
		}
	}

	/**
	 * Answers the next color dialog: Ok with the color, or Cancel for null.
	 */
	static void answerColorDialog(Color pick) {
		javax.swing.Timer t = new javax.swing.Timer(100, null);
		// The Swing timer fires every 100 ms on the event thread, so it can answer a dialog opened
		// later by the same event-thread task.
		t.addActionListener(e -> {
			for (Window w : Window.getWindows()) if (w instanceof GEColorDialog && w.isShowing()) {
				// Stopped first, so a dialog still showing on the next tick is not answered twice.
				t.stop();
				GEColorDialog d = (GEColorDialog)w;
				if (pick != null) d.m_chooser.setColor(pick);
				(pick != null ? d.btnOk : d.btnCancel).doClick();
			}
		});
		t.start();
	}

	/**
	 * Answers the next file chooser: the file, or Cancel for null.
	 */
	static void answerFileChooser(File pick) {
		javax.swing.Timer t = new javax.swing.Timer(100, null);
		t.addActionListener(e -> {
			// Searches each showing window for a JFileChooser with PanelsTest.find.
			for (Window w : Window.getWindows()) if (w.isShowing() && PanelsTest.find((Container)w, javax.swing.JFileChooser.class, null) != null) {
				t.stop();
				javax.swing.JFileChooser fc = (javax.swing.JFileChooser)PanelsTest.find((Container)w, javax.swing.JFileChooser.class, null);
				if (pick == null)
					fc.cancelSelection();
				else {
					fc.setSelectedFile(pick);
					fc.approveSelection();
				}
			}
		});
		t.start();
	}

	/**
	 * Counts editingStopped calls; cancels are not counted.
	 */
	static class Stops implements javax.swing.event.CellEditorListener {
		int count;

		public void editingStopped(javax.swing.event.ChangeEvent e) {
			count++;
		}

		public void editingCanceled(javax.swing.event.ChangeEvent e) {
		}
	}

	@Test
	public void fileButtonKeepsThePathOnCancelAndTakesTheChosenOne() throws Exception {
		TestApp.edt(() -> {
			GEConfDialog.FileCellEditor ed = new GEConfDialog.FileCellEditor();
			// With a null table the editor is used on its own, starting from a relative path.
			ed.getTableCellEditorComponent(null, "datalog/templates/axioms-dlv.dl", false, 0, 1);
			answerFileChooser(null);
			// Opens the chooser, which the timer cancels, so the path stays as it was.
			ed.mouseReleased(null);
			assertEquals("datalog/templates/axioms-dlv.dl", ed.getCellEditorValue());
			// the text gives its focus to the button: editing goes on until the chooser closes
			Stops stops = new Stops();
			ed.addCellEditorListener(stops);
			// Focus passing from the text field to the editor's own button must not stop editing.
			ed.focusLost(new java.awt.event.FocusEvent(ed.m_text, java.awt.event.FocusEvent.FOCUS_LOST, false, ed.m_button));
			assertEquals(0, stops.count);
			File chosen = new File(GEApp.location, "conf.ini");
			answerFileChooser(chosen);
			ed.mouseReleased(null);
			// Choosing a file stops editing once and stores the file's absolute path.
			assertEquals(1, stops.count);
			assertEquals(chosen.getAbsolutePath(), ed.getCellEditorValue());
		});
	}

	@Test
	public void boolCellShowsTheStoredValue() throws Exception {
		TestApp.edt(() -> {
			GEConfDialog.BoolCellEditor ed = new GEConfDialog.BoolCellEditor();
			ed.getTableCellEditorComponent(null, "false", false, 0, 1);
			// The stored text "false" comes back as a Boolean.
			assertEquals(Boolean.FALSE, ed.getCellEditorValue());
		});
	}

	@Test
	public void colorButtonKeepsTheColorOnCancelAndTakesTheChosenOne() throws Exception {
		TestApp.edt(() -> {
			GEConfDialog.ColorCellEditor ed = new GEConfDialog.ColorCellEditor();
			// Color values are the decimal strings of the ARGB int, as in conf.ini.
			ed.getTableCellEditorComponent(null, String.valueOf(Color.red.getRGB()), false, 0, 1);
			answerColorDialog(null);
			ed.mouseReleased(null);
			// A cancelled color dialog leaves red in place.
			assertEquals(String.valueOf(Color.red.getRGB()), ed.getCellEditorValue());
			answerColorDialog(new Color(0x123456));
			ed.mouseReleased(null);
			assertEquals(String.valueOf(new Color(0x123456).getRGB()), ed.getCellEditorValue());
		});
	}
}
