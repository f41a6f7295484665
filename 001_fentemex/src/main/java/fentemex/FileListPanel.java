/*
 * List panel whose add button opens a file chooser instead of reading the hidden edit box. Chosen
 * files inside GEApp.location are stored as paths relative to it, others as absolute canonical
 * paths. getFiles turns every stored entry back into an absolute path through
 * GEApp.createAbsoluteFile.
 */
package fentemex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;

class FileListPanel extends ListPanel {

	class AddNewFile extends AddNewItem {

		public void action() {

			final JFileChooser fc = new JFileChooser();
			fc.setDialogTitle("Add file...");
			fc.setFileFilter(new GEFileFilter("", "All files"));
			fc.setCurrentDirectory(GEApp.getLocation());

			int returnVal = fc.showOpenDialog(GEApp.getFrame());

			if (returnVal == JFileChooser.APPROVE_OPTION) {

				try {
					// With location /home/p, choosing /home/p/src/a.txt stores src/a.txt; the
					// appended separator keeps /home/pq/a.txt from matching, and the +1 skips that
					// separator.
					String rel_name = "";
					// convert absolute file name into relative one
					if (fc
							.getSelectedFile()
							.getCanonicalPath()
							.startsWith(
									GEApp.location.getCanonicalPath() + File.separator))
						rel_name = fc
								.getSelectedFile()
								.getCanonicalPath()
								.substring(
										GEApp.location
												.getCanonicalPath()
												.length() + 1);
					else
						rel_name = fc.getSelectedFile().getCanonicalPath();
						((DefaultListModel)m_attributes.getModel()).addElement(rel_name);
				} catch (Exception ex) {
				}
					;

				// Fired after the attempt whether or not a name was added.
				fireActionPerformed(new ActionEvent(this, ACTION_ITEM_ADDED,
						"ItemAdded"));
			}
		}

		public AbstractButton createButton() {
			return new JButton(GEApp.loadIcon("dotdotdot.png")); 
		}
	}

	public FileListPanel() {
		super();
		initFileListPanel();
	}
	
	void initFileListPanel() {
		// File names come only from the chooser, so the typed-entry box is hidden.
		m_txtNewAttr.setVisible(false);
	}
	
	ListPanel.CommandListener createAddButton() {
		return new AddNewFile();
	}

	public ArrayList getFiles() {
		ArrayList source_list = new ArrayList();
		source_list.addAll(Arrays.asList(((DefaultListModel)m_attributes.getModel()).toArray()));
		ArrayList list = new ArrayList();
		// now calculate absolute filename
		for (int i = 0; i < source_list.size(); i++) {
			list.add(GEApp.createAbsoluteFile((String)source_list.get(i)).getPath());
		}
		return list;
	}

	/**
	 * Stores filename as given, with no relative conversion.
	 */
	void addFile(String filename) {
		((DefaultListModel)m_attributes.getModel()).addElement(filename);
	}
	
	void clear() {
		((DefaultListModel)m_attributes.getModel()).clear();
	}	
}
