package fentemex;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The application: configuration, the document, the main window and small services for them.
 * @see GEConf
 */
public class GEApp {
	/**
	 * Edition: 0 full, 1 small.
	 */
	static int version = 0;
	/**
	 * Base folder: conf.ini and the relative paths of the configuration are read from it. The
	 * working folder unless set before main runs.
	 */
	static File location = null;
	static GEConf s_conf = null;
	static GEDocument s_document = null;
	static GEFrame s_frame = null;

	/**
	 * Order matters: the configuration and the document must exist before the first graph
	 * object class is loaded, and the tool classes before anything is read.
	 */
	public static void main(String[] args) {
		if (location == null)
			location = new File(System.getProperty("user.dir"));
		s_conf = new GEConf(new File(location, "conf.ini").getPath());
		s_document = new GEDocument();
		GEDocument.registerToolClass(new GEActor.ToolClass());
		GEDocument.registerToolClass(new GEService.ToolClass());
		GEDocument.registerToolClass(new GERelation.ToolClass());
		s_frame = new GEFrame();
		s_frame.init();
		s_frame.setVisible(true);
	}

	public static GEConf getConf() { return s_conf; }
	public static GEDocument getDocument() { return s_document; }
	public static GEFrame getFrame() { return s_frame; }
	public static GEGraphEditor getWorkspace() { return s_frame.vw; }
	public static File getLocation() { return location; }

	/**
	 * Folder the file dialogs start in: the current document's.
	 */
	public static File getDirectory() {
		// If the parent is not an existing folder, the location is used instead.
		File dir = getDocument().getFile().getAbsoluteFile().getParentFile();
		return dir != null && dir.isDirectory() ? dir : location;
	}

	/**
	 * A relative path is taken from the location.
	 */
	public static File createAbsoluteFile(String path) {
		File f = new File(path);
		if (f.isAbsolute())
			return f;
		try {
			// The canonical form resolves "." and ".." against the location, e.g. "../b" from
			// /home/a gives /home/b. If that fails, the path comes back still relative.
			return new File(location.getPath() + File.separator + path).getCanonicalFile();
		} catch (IOException ex) {
			return f;
		}
	}

	/**
	 * An image beside the classes; a missing one gives an empty icon.
	 */
	public static ImageIcon loadIcon(String name) {
		URL url = GEApp.class.getResource(name);
		return url == null ? new ImageIcon() : new ImageIcon(url);
	}

	public static void alert(String message) {
		JOptionPane.showMessageDialog(s_frame, message);
	}

	public static int showConfirmDialog(String message, String title) {
		return JOptionPane.showConfirmDialog(s_frame, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	public static void beginWait() {
		s_frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void endWait() {
		s_frame.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Lays the panel out and returns 100 wide by the bottom of its lowest child.
	 */
	public static Dimension recalcPreferredSize(JPanel panel) {
		// A panel with no children gives 100 x 0; children ending at y 40 and y 250 give 100 x
		// 250.
		int maxy = 0;
		panel.doLayout();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			Component c = panel.getComponent(i);
			c.doLayout();
			maxy = Math.max(maxy, c.getY() + c.getHeight());
		}
		return new Dimension(100, maxy);
	}

	/**
	 * Runs a program with its arguments; with wait, returns once it has ended. Its output goes to
	 * the console.
	 */
	public static void exe(String[] cmd, boolean wait) throws IOException, InterruptedException {
		Process p = Runtime.getRuntime().exec(cmd);
		// Both streams are drained on threads of their own, so a program writing a lot does not
		// stall on a full pipe while we wait.
		Thread out = pipe(p.getInputStream(), System.out);
		Thread err = pipe(p.getErrorStream(), System.err);
		if (wait) {
			p.waitFor();
			// The copy threads are joined after the process ends, so all its output has been
			// written before this returns.
			out.join();
			err.join();
		}
	}

	static class Pipe extends Thread {
		InputStream m_in;
		OutputStream m_to;

		Pipe(InputStream in, OutputStream to) {
			m_in = in;
			m_to = to;
		}

		public void run() {
			byte[] buf = new byte[4096];
			try {
				// The loop ends at end of stream (-1); a read or write error ends the copy without
				// a message.
				for (int n = m_in.read(buf); n > 0; n = m_in.read(buf))
					m_to.write(buf, 0, n);
			} catch (IOException e) {
			}
		}
	}

	static Thread pipe(InputStream in, OutputStream to) {
		Thread t = new Pipe(in, to);
		t.start();
		return t;
	}
}
