package fentemex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose name ends with the extension; an empty extension
 * accepts every file.
 */
class GEFileFilter extends FileFilter {
	String m_ext;
	String m_description;

	public GEFileFilter() {
		this("", "All files");
	}

	public GEFileFilter(String extension, String description) {
		// Both sides are lower-cased, so ".GOAL" matches ".goal". Matching is on the end of the
		// name, so without the dot "goal" would also accept "mygoal".
		m_ext = extension.toLowerCase();
		m_description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(m_ext);
	}

	public String getDescription() {
		return m_description;
	}
}
