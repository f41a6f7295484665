/*
 * Tests drive the side panel, the diagram tool bar and tree, and the Models menu much as a user
 * would: by dispatching mouse events, clicking buttons and posting Enter on text fields, all on
 * the event thread through TestApp.edt. answer() arms a Swing timer before an action that opens a
 * modal dialog; while the modal loop pumps events, the timer finds the dialog and presses a button
 * in it. Each test inserts nodes with insert(), which returns the new node because it becomes the
 * selection. panel() then gives the properties view that the frame shows for that selection.
 */
package fentemex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The side panel, the diagrams of a document and the Models menu, driven as the frame shows them.
 */
public class PanelsTest {
	GEFrame frame;
	GEGraphEditor vw;
	String dialogText;
	/**
	 * A real pointer: treeRow moves it over the tree before the simulated clicks.
	 */
	java.awt.Robot pointer;

	@Before
	public void fresh() throws Exception {
		TestApp.start();
		frame = GEApp.getFrame();
		vw = frame.vw;
		pointer = new java.awt.Robot();
		TestApp.edt(() -> frame.newDocument());
	}

	@After
	public void clear() throws Exception {
		// Empties the document after each test, so nothing drawn here carries into the next test
		// class that shares the running app.
		TestApp.edt(() -> frame.newDocument());
	}

	void mouse(Component c, int id, int x, int y, int clicks) {
		// dispatchEvent passes the event through the component's listeners as real input would,
		// with the current time and the given click count.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	/** Clicks the canvas, as the user does with the current tool. */
	void click(int x, int y) {
		mouse(vw, MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(vw, MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	/** Picks a tool and clicks the canvas, as the tool bar does; the new node is selected. */
	GENode insert(GEToolModel tm, int x, int y) throws Exception {
		TestApp.edt(() -> { vw.beginInsert(tm); click(x, y); });
		// Read after edt returns: the node just placed is the active object.
		return (GENode)vw.getActiveObject();
	}

	Object panel() {
		// The frame swaps this view to match the selection, so callers cast it to the panel they
		// expect.
		return frame.getPropView();
	}

	/** Answers the next dialog with the given button, typing text first when given. */
	void answer(String button) {
		// Must be called before the action that opens the dialog, because the modal dialog blocks
		// that action until a button is pressed.
		answer(button, w -> { });
	}

	void answer(String button, String text) {
		answer(button, w -> ((JTextField)find(w, JTextField.class, null)).setText(text));
	}

	void answer(String button, java.util.function.Consumer<Window> prep) {
		dialogText = null;
		Timer t = new Timer(100, null);
		// Every 100 ms the timer looks for a showing JDialog; it stops at the first one, records
		// its label texts, lets prep fill it in, then clicks the button whose text matches.
		t.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				t.stop();
				dialogText = texts(w);
				prep.accept(w);
				((AbstractButton)find(w, AbstractButton.class, button)).doClick();
				return;
			}
		});
		t.start();
	}

	static String texts(Container c) {
		String s = "";
		// Collects the text of each JLabel, one per line, searching nested containers; a label is
		// taken as a label before the container test, so its children are not visited.
		for (Component k : c.getComponents()) s += k instanceof JLabel ? ((JLabel)k).getText() + "\n" : k instanceof Container ? texts((Container)k) : "";
		return s;
	}

	static Component find(Container c, Class cls, String text) {
		for (Component k : c.getComponents()) {
			// A non-null text is compared through AbstractButton, so a text is given only when
			// searching for buttons.
			if (cls.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText()))) return k;
			Component r = k instanceof Container ? find((Container)k, cls, text) : null;
			if (r != null) return r;
		}
		return null;
	}

	void menu(String name) {
		// The fourth menu of the bar is searched by item text; getItem returns null for a
		// separator, which is skipped.
		JMenu m = frame.getJMenuBar().getMenu(3);
		for (int i = 0; i < m.getItemCount(); i++) {
			JMenuItem mi = m.getItem(i);
			if (mi != null && mi.getText().equals(name)) mi.doClick();
		}
	}

	@Test
	public void renameNodeShowsCaptionAndWarnsOfDuplicate() throws Exception {
		GENode a = insert(GEService.Node.TOOLMODEL_GOAL, 100, 100);
		GENode b = insert(GEService.Node.TOOLMODEL_GOAL, 300, 100);
		TestApp.edt(() -> {
			// b was inserted last, so the panel shows b's caption field.
			JTextField txt = ((GENode.PropertiesPanel)panel()).txtCaption;
			txt.setText("Pay bill");
			txt.postActionEvent();
			assertEquals("Pay bill", b.getCaption());
			txt.setText("Pay the bill");
			txt.postActionEvent();
			assertEquals("Pay the bill", b.getCaption());
			// Armed before the duplicate caption is posted; answering No leaves b's caption
			// unchanged.
			answer("No");
			txt.setText(a.getCaption());
			txt.postActionEvent();
			assertEquals("Pay the bill", b.getCaption());
			// The field still holds a's caption; answering Yes accepts the duplicate. dialogText
			// keeps the text of this last dialog.
			answer("Yes");
			txt.postActionEvent();
			assertEquals(a.getCaption(), b.getCaption());
			JTextArea desc = ((GENode.PropertiesPanel)panel()).txtDesc;
			desc.setText("Pays on time");
			// No real focus change happens here, so the focus listeners are called directly; the
			// description is committed when focus is lost.
			for (FocusListener l : desc.getFocusListeners()) l.focusLost(new FocusEvent(desc, FocusEvent.FOCUS_LOST));
			assertEquals("Pays on time", b.getDescription());
		});
		assertTrue(dialogText, dialogText.contains("already exists"));
	}

	@Test
	public void fillColorAutoAndFixedAndLockResizing() throws Exception {
		GEActor.Node act = (GEActor.Node)insert(GEActor.Node.TOOLMODEL_ACTOR, 200, 200);
		TestApp.edt(() -> {
			GENode.PropertiesPanel p = (GENode.PropertiesPanel)panel();
			// Entry 4 is the fixed colour 0xFFCCCC, and the renderer paints its sample with that
			// background.
			p.cmbFillColor.setSelectedIndex(4);
			assertEquals(new Color(0xFFCCCC), act.getFillColor());
			assertFalse(act.isFillColorAuto());
			Component r = p.cmbFillColor.getRenderer().getListCellRendererComponent(new JList(), p.cmbFillColor.getSelectedItem(), 4, false, false);
			assertEquals(new Color(0xFFCCCC), r.getBackground());
			p.cmbFillColor.setSelectedIndex(0);
			assertTrue(act.isFillColorAuto());
			boolean locked = act.lockResizing();
			p.chkLockResizing.doClick();
			assertEquals(!locked, act.lockResizing());
		});
	}

	@Test
	public void actorAndServiceTypeAndDecomposition() throws Exception {
		GEActor.Node act = (GEActor.Node)insert(GEActor.Node.TOOLMODEL_ACTOR, 200, 200);
		// Entry 1 of the actor type list makes the actor an Agent.
		TestApp.edt(() -> ((GEActor.Node.PropertiesPanel)panel()).cmbType.setSelectedIndex(1));
		assertTrue(act.is(GEActor.Shape.Agent.class));
		GEService.Node g = (GEService.Node)insert(GEService.Node.TOOLMODEL_GOAL, 500, 100);
		TestApp.edt(() -> {
			GEService.Node.PropertiesPanel p = (GEService.Node.PropertiesPanel)panel();
			// Entry 2 of the service type list is Task and entry 1 of the operator list is OR, as
			// the checks below expect.
			p.cmbType.setSelectedIndex(2);
			p.cmbOp.setSelectedIndex(1);
		});
		assertTrue(g.is(GEService.Shape.Task.class));
		assertSame(GEService.DataModel.Type.Task, g.getType());
		assertEquals(GEService.opOR, g.getOp());
	}

	@Test
	public void shareAndUnshareData() throws Exception {
		GENode a = insert(GEService.Node.TOOLMODEL_GOAL, 100, 100);
		GENode b = insert(GEService.Node.TOOLMODEL_GOAL, 300, 100);
		TestApp.edt(() -> {
			// The chooser is modal, so its answer is armed first: ticking link and picking a's
			// caption makes b share a's data, and the reference count becomes 2.
			answer("Ok", w -> {
				((GEServiceChooser)w).m_chkLink.doClick();
				((GEServiceChooser)w).m_lstGoals.setSelectedValue(a.getCaption(), false);
			});
			((GEService.Node.PropertiesPanel)panel()).btnGoal.doClick();
		});
		assertSame(a.getData(), b.getData());
		assertEquals(a.getCaption(), ((GENode.PropertiesPanel)panel()).txtCaption.getText());
		assertEquals(2, a.getData().getRefCount());
		TestApp.edt(() -> {
			// Unticking link gives b its own data again, with a caption that differs from a's, and
			// a's count drops back to 1.
			answer("Ok", w -> ((GEServiceChooser)w).m_chkLink.doClick());
			((GEService.Node.PropertiesPanel)panel()).btnGoal.doClick();
		});
		assertNotSame(a.getData(), b.getData());
		assertNotEquals(a.getCaption(), b.getCaption());
		assertEquals(1, a.getData().getRefCount());
		insert(GEActor.Node.TOOLMODEL_ACTOR, 300, 300);
		assertTrue(((GEActor.Node.PropertiesPanel)panel()).btnGoal.isShowing());
	}

	@Test
	public void perNodeModelVisibilityAndModelsMenu() throws Exception {
		GEService.Node a = (GEService.Node)insert(GEService.Node.TOOLMODEL_GOAL, 100, 100);
		TestApp.edt(() -> {
			GEService.Node.PropertiesPanel p = (GEService.Node.PropertiesPanel)panel();
			// After these four clicks, the goal counts as hidden under the Trust-Man filter but
			// not under Standard Tropos.
			p.chkPermissionTrust.doClick();
			p.chkExecutionTrust.doClick();
			p.chkFuncReq.doClick();
			p.chkTrustMan.doClick();
		});
		assertFalse(a.isFiltered(GEDocument.Filter_StandardTropos));
		assertTrue(a.isFiltered(GEDocument.Filter_TrustMan));
		GEService.Node b = (GEService.Node)insert(GEService.Node.TOOLMODEL_GOAL, 300, 100);
		// Clicking at (100, 100) selects a, so the panel then shows a's boxes; after the menu
		// hides Standard Tropos, a is filtered and b is not.
		TestApp.edt(() -> { click(100, 100); menu("Hide Standard Tropos"); });
		assertTrue(((GEService.Node.PropertiesPanel)panel()).chkStandardTropos.isSelected());
		assertFalse(((GEService.Node.PropertiesPanel)panel()).chkTrustMan.isSelected());
		assertTrue(a.isFiltered());
		assertFalse(b.isFiltered());
		TestApp.edt(() -> menu("Show all"));
		assertFalse(a.isFiltered());
		assertFalse(GEApp.getDocument().hasFiltersActive());
	}

	@Test
	public void chooseRootGoals() throws Exception {
		GEActor.Node act = (GEActor.Node)insert(GEActor.Node.TOOLMODEL_ACTOR, 300, 300);
		// The shrunken actor leaves room for the two goals placed inside its area, which it then
		// owns.
		TestApp.edt(() -> ((GEActor.Node.PropertiesPanel)panel()).btnShrink.doClick());
		GEService.Node g1 = (GEService.Node)insert(GEService.Node.TOOLMODEL_GOAL, act.getX() + 140, act.getY() + 100);
		GEService.Node g2 = (GEService.Node)insert(GEService.Node.TOOLMODEL_GOAL, act.getX() + 140, act.getY() + 180);
		assertEquals(2, act.getOwnedNodes().size());
		TestApp.edt(() -> {
			// A point just inside the actor's top-left area selects the actor, so the panel lists
			// its root goals.
			click(act.getX() + 15, act.getY() + 40);
			CheckBoxList lst = ((GEActor.Node.PropertiesPanel)panel()).lstRoots;
			assertEquals(2, lst.getItems().size());
			// Clicking g2's box clears only g2's root flag.
			lst.getComponent(g2.getCaption()).doClick();
		});
		assertTrue(g1.isPotentiallyRoot());
		assertFalse(g2.isPotentiallyRoot());
		// None and All act on the roots as clicks on each box would.
		TestApp.edt(() -> ((GEActor.Node.PropertiesPanel)panel()).lstRoots.m_btnNone.doClick());
		assertFalse(g1.isPotentiallyRoot());
		TestApp.edt(() -> ((GEActor.Node.PropertiesPanel)panel()).lstRoots.m_btnAll.doClick());
		assertTrue(g1.isPotentiallyRoot());
		assertTrue(g2.isPotentiallyRoot());
	}

	@Test
	public void formalTroposAttributesPropertiesAndMode() throws Exception {
		GENode g = insert(GEService.Node.TOOLMODEL_GOAL, 100, 100);
		TestApp.edt(() -> {
			// Tab 2 of the service panel is the Formal Tropos tab.
			GEService.Node.PropertiesPanel.FtTab ft = (GEService.Node.PropertiesPanel.FtTab)((GEService.Node.PropertiesPanel)panel()).m_tab.getComponentAt(2);
			ft.m_attributes.m_txtNewAttr.setText("amount : integer");
			ft.m_attributes.m_txtNewAttr.postActionEvent();
			ft.m_fulfill_props.m_txtNewAttr.setText("paid");
			ft.m_fulfill_props.m_txtNewAttr.postActionEvent();
			ft.cmbMode.setSelectedItem("avoid");
		});
		Property ftp = g.getData().getFtProperties();
		// The stored entries carry the " trigger " prefix, and the item keys count from "0".
		assertEquals(" trigger amount : integer", ftp.item("attributes").item("0").getString(""));
		assertEquals(" trigger paid", ftp.item("fulfill-properties").item("0").getString(""));
		TestApp.edt(() -> {
			// Selecting an empty spot and then the goal again rebuilds the panel from the data, so
			// the checks below read back what was stored.
			click(400, 400);
			click(100, 100);
			GEService.Node.PropertiesPanel.FtTab ft = (GEService.Node.PropertiesPanel.FtTab)((GEService.Node.PropertiesPanel)panel()).m_tab.getComponentAt(2);
			assertEquals("avoid", ft.cmbMode.getSelectedItem());
			assertEquals(1, ft.m_attributes.getList().length);
			ft.m_attributes.m_attributes.setSelectedIndex(0);
			// Releasing the mouse over the second tool bar button removes the selected attribute.
			mouse(ft.m_attributes.m_toolbar.getComponent(1), MouseEvent.MOUSE_RELEASED, 1, 1, 1);
		});
		assertEquals(0, ftp.item("attributes").items().size());
		// a listener handed to the panel hears its items
		String[] heard = { null };
		TestApp.edt(() -> {
			// A panel built on its own reports an added item to its listener with the command
			// "ItemAdded".
			FormalTropos.AttributesPanel p = new FormalTropos.AttributesPanel(e -> heard[0] = e.getActionCommand());
			p.m_txtNewAttr.setText("x");
			p.m_txtNewAttr.postActionEvent();
		});
		assertEquals("ItemAdded", heard[0]);
	}

	@Test
	public void actorFormalTroposAndMonitorCapabilities() throws Exception {
		GEActor.Node act = (GEActor.Node)insert(GEActor.Node.TOOLMODEL_ACTOR, 300, 300);
		TestApp.edt(() -> {
			act.getData().getFtProperties().clear(); // as read from a file without FT
			click(600, 600);
			// Selecting away and back makes the panel rebuild from the now empty FT properties.
			click(300, 300);
			GEActor.Node.PropertiesPanel p = (GEActor.Node.PropertiesPanel)panel();
			GEActor.Node.PropertiesPanel.FtTab ft = (GEActor.Node.PropertiesPanel.FtTab)p.m_tab.getComponentAt(2);
			ft.m_invar_props.m_txtNewAttr.setText("always");
			ft.m_invar_props.m_txtNewAttr.postActionEvent();
			((GEActor.Node.PropertiesPanel.DlTab)p.m_tab.getComponentAt(3)).m_chkMonitoring.doClick();
		});
		// The invariant list is recreated on first use with the same " trigger " prefix.
		assertEquals(" trigger always", act.getData().getFtProperties().item("invar-properties").item("0").getString(""));
		assertTrue(act.getActor().isMonitoring());
	}

	/** The rows of the document tree, as the page panel shows them. */
	javax.swing.JTree tree() {
		return ((GEPage_PropEditor)panel()).tvwObjects;
	}

	void treeRow(String text, int clicks) {
		javax.swing.JTree t = tree();
		// The real pointer is put over the tree before the simulated click.
		pointer.mouseMove(t.getLocationOnScreen().x + 5, t.getLocationOnScreen().y + 5);
		// getRowCount is read on every pass, so rows revealed by an expansion are expanded too.
		for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
		for (int i = 0; i < t.getRowCount(); i++)
			if (t.getPathForRow(i).getLastPathComponent().toString().equals(text)) t.setSelectionRow(i);
		// A click count of 1 selects and a count of 2 opens the row.
		mouse(t, MouseEvent.MOUSE_CLICKED, 1, 1, clicks);
	}

	void diagramButton(int n) {
		// The index picks a tool bar button: 0 adds a diagram, 1 renames the selected one and 2
		// deletes it, as the test below uses them.
		mouse(((GEPage_PropEditor)panel()).tbrGraph.getComponent(n), MouseEvent.MOUSE_RELEASED, 1, 1, 1);
	}

	@Test
	public void newRenameSwitchAndDeleteDiagrams() throws Exception {
		GEDocument doc = GEApp.getDocument();
		GENode a = insert(GEService.Node.TOOLMODEL_GOAL, 100, 100);
		// Clicking an empty spot clears the selection, so the page panel with the diagram tool bar
		// is shown.
		TestApp.edt(() -> { click(400, 400); diagramButton(0); });
		assertEquals("New graph", doc.getGraph().getName());
		assertEquals(0, vw.getNodes().length);
		insert(GEService.Node.TOOLMODEL_TASK, 200, 200);
		TestApp.edt(() -> { click(400, 400); diagramButton(0); });
		assertEquals(3, doc.getGraphCount());
		assertEquals(4, tree().getRowCount());
		TestApp.edt(() -> {
			treeRow("New graph (1)", 1);
			// Cancel on the rename prompt leaves the current diagram as "New graph (1)".
			answer("Cancel");
			diagramButton(1);
			assertEquals("New graph (1)", doc.getGraph().getName());
			treeRow("Main", 1);
			// Renaming Main to "First" does not switch to it; the current diagram stays "New graph
			// (1)".
			answer("OK", "First");
			diagramButton(1);
			assertEquals("New graph (1)", doc.getGraph().getName());
			treeRow("New graph", 1);
			answer("Yes");
			diagramButton(2);
		});
		assertEquals(2, doc.getGraphCount());
		assertEquals("New graph (1)", doc.getGraph().getName());
		TestApp.edt(() -> treeRow("First", 2));
		assertEquals("First", doc.getGraph().getName());
		assertEquals(1, vw.getNodes().length);
		assertEquals(a.getCaption(), vw.getNodes()[0].getCaption());
		TestApp.edt(() -> {
			// Double-clicking a node's row selects that node on the canvas.
			treeRow(a.getCaption(), 2);
			assertEquals(a.getCaption(), ((GENode)vw.getActiveObject()).getCaption());
			click(400, 400);
			treeRow("First", 1);
			// Deleting "First" leaves "New graph (1)", which was created empty, as the only and
			// current diagram.
			answer("Yes");
			diagramButton(2);
		});
		assertEquals(1, doc.getGraphCount());
		assertEquals("New graph (1)", doc.getGraph().getName());
		assertEquals(0, vw.getNodes().length);
	}

	@Test
	public void globalFulfilProperties() throws Exception {
		TestApp.edt(() -> {
			FormalTropos.AttributesPanel g = ((GEPage_PropEditor)panel()).m_global_props;
			g.m_txtNewAttr.setText("all paid");
			g.m_txtNewAttr.postActionEvent();
		});
		// Global entries are stored with two leading spaces.
		assertEquals("  all paid", GEApp.getDocument().getScenario().getFtProperties().item("globals").item("0").getString(""));
	}
}
