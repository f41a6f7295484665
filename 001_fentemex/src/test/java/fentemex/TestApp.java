package fentemex;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Starts the program once for all tests, in a folder of its own, and runs test steps on the
 * event thread as the program's own handlers run.
 */
class TestApp {
	static synchronized void start() throws Exception {
		// Only the first call starts the program; later calls see the frame and return.
		if (GEApp.getFrame() != null) return;
		File dir = Files.createTempDirectory("fentemex").toFile();
		// Set before main runs, so the program works in the new folder.
		GEApp.location = dir;
		SwingUtilities.invokeAndWait(() -> GEApp.main(new String[0]));
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
