/*
 * Checks that starting the app shows the frame with its canvas inside a scroll pane, the page
 * panel as property view, both node tool classes and a conf.ini; and that a GEConf value survives
 * a save and reload.
 */
package fentemex;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.Test;

public class GEAppTest {
	@Test
	public void startShowsCanvasInScrollPaneAndPagePanel() throws Exception {
		TestApp.start();
		GEFrame frame = GEApp.getFrame();
		assertTrue(frame.isShowing());
		assertSame(frame.vw, GEApp.getWorkspace());
		assertTrue(frame.vw.getParent() instanceof JViewport);
		assertTrue(frame.vw.getParent().getParent() instanceof JScrollPane);
		assertSame(frame.vw.getBgObject(), frame.vw.getActiveObject());
		assertSame(GEPage._prpPage, frame.getPropView());
		assertTrue(frame.getPropView().isShowing());
		assertNotNull(GEDocument.findToolClass("ACTOR"));
		assertNotNull(GEDocument.findToolClass("SERVICE"));
		assertTrue(new File(GEApp.location, "conf.ini").exists());
	}

	@Test
	public void confValueIsWrittenAndReadBack() throws Exception {
		File f = File.createTempFile("conf", ".ini");
		// createTempFile gives a unique path; deleting the file lets GEConf start with no file at
		// that path.
		f.delete();
		GEConf conf = new GEConf(f.getPath());
		// The ampersand and angle bracket check that the path is escaped on save and restored
		// intact.
		conf.setMRU(0, "/tmp/a & <b>.goal");
		conf.shortcuts.antialiasing().setValue(false);
		conf.save();
		GEConf back = new GEConf(f.getPath());
		assertEquals("/tmp/a & <b>.goal", back.getMRU(0));
		assertFalse(back.shortcuts.isAntialiasingOn());
		// This entry was never set here, so it must come from defaults that GEConf writes on save.
		assertEquals("datalog/templates/out_violation.txt", back.xml().child("DATALOG/DLV/OUT/FILE:2").getValue());
		assertEquals("Violation", back.xml().child("DATALOG/DLV/OUT/FILE:2").getAttr("name"));
	}
}
