/*
 * Static helpers for reading key=value files and showing file or directory choosers, plus two
 * combo boxes. NodeComboBox lists workspace nodes of a class by caption and id and can preselect
 * one by id. ColorComboBox shows swatches only and selects by RGB value, appending a color it
 * lacks.
 */
package fentemex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

class GE {
		
	/**
	 * Reads the file line by line and keeps each line that splits on '=' into exactly two parts,
	 * both trimmed: 'name = x ' maps name to x, while 'a=b=c' and 'a=' are skipped. On any
	 * exception the pairs read so far are returned.
	 */
	public static DuplicateMap parseIniFile(File f) {
		DuplicateMap map = new DuplicateMap();
		try {
			RandomAccessFile input = new RandomAccessFile(f, "r");
			int cc = 0;

			for (String line = input.readLine(); line != null; line = input
					.readLine()) {

				String[] tok = line.trim().split("=");

				if (tok.length == 2) {
					map.add(tok[0].trim(), tok[1].trim());
				}
				;
			}
			input.close();
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	
	static class NodeComboBox extends JComboBox {

		public NodeComboBox(Class cls) {
			super();
			fillNodeList(cls, -1);
		}

		public NodeComboBox(Class cls, GENode node) {
			super();
			fillNodeList(cls, node.getId());
		}

		public NodeComboBox(Class cls, int id) {
			super();
			fillNodeList(cls, id);
		}

		public void fillNodeList(Class cls, GENode node) {
			fillNodeList(cls, node.getId());
		}

		/**
		 * Appends items without clearing earlier ones; each item shows the node's caption and
		 * holds its id. An id of -1 selects nothing unless a node has that id, and with no match
		 * the current selection is left alone.
		 */
		public void fillNodeList(Class cls, int id) {
	
			ArrayList<GEObject> nodes = (ArrayList<GEObject>)GEApp.getWorkspace().enumObjects(cls);
			ComboBoxItem selection = null;
	
			for (int i = 0; i < nodes.size(); i++) {
	
				GEObject o = nodes.get(i);

				if (cls.isInstance(o)) {

					ComboBoxItem c = new ComboBoxItem(((GENode) o)
							.getCaption(), ((GENode) o).getId());
					addItem(c);
					if (((GENode) o).getId() == id)
						selection = c;
				}
			}
			if (selection != null)
				setSelectedItem(selection);
		}
	};

	/**
	 * Returns null when the dialog is cancelled or closed.
	 */
	public static File showFileChooseDialog(String dialog_title, File init_dir) {

		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(dialog_title);
		fc.setFileFilter(new GEFileFilter());
		fc.setCurrentDirectory(init_dir);

		int returnVal = fc.showOpenDialog(GEApp.getFrame());

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		return fc.getSelectedFile();
	}

	public static File showDirChooseDialog(String dialog_title, File init_dir) {

		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(dialog_title);
		fc.setFileFilter(new GEFileFilter());
		fc.setCurrentDirectory(init_dir);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		int returnVal = fc.showOpenDialog(GEApp.getFrame());

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		return fc.getSelectedFile();
	}

	static class ColorComboBox extends JComboBox {

		class ColorItem extends ComboBoxItem {
			private Color m_color = null;

			public ColorItem() {
				super("", 0);
			}

			public ColorItem(Color c) {
				super("", 0);
				m_color = c;
			}

			/**
			 * Decimal text of the packed ARGB value, so opaque white gives -1.
			 */
			public String toString() {
				return new Integer(m_color.getRGB()).toString();
			}

			public int toInt() {
				return m_color.getRGB();
			}

			public Color getColor() {
				return m_color;
			}
		};

		class SuperColorItem extends ColorItem {

			public SuperColorItem() {
				super();
			}
		};

		static class CellRenderer extends JLabel implements ListCellRenderer {

			Border m_selection_border;

			public CellRenderer() {
				super();
				m_selection_border = BorderFactory
						.createLineBorder(Color.BLACK);
				setOpaque(true);
			}

			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				ColorItem item = (ColorItem) value;
				// A single space gives the swatch a text line's height.
				setText(" ");
				setBackground(item.getColor());
				setForeground(Color.BLACK);
				setBorder(isSelected ? m_selection_border : null);
				return this;
			}
		};

		public ColorComboBox() {
			super();
			setRenderer(new CellRenderer());
		}

		public ComboBoxItem addColor(Color c) {
			ComboBoxItem item = new ColorItem(c);
			addItem(item);
			return item;
		}

		/**
		 * Selects the first item of this color, read opaque as new Color(c) reads it. Otherwise it
		 * appends a new item and selects it.
		 */
		public void selectColor(int c) {

			// Comparing with new Color(c) drops c's alpha: 0x00FF0000 matches an opaque red item
			// but never a transparent one.
			for (int i = 0; i < getItemCount(); i++)
				if (((ColorItem) getItemAt(i)).getColor().getRGB() == new Color(c).getRGB()) {
					setSelectedIndex(i);
					return;
				}

			addColor(new Color(c));
			setSelectedIndex(getItemCount() - 1);
		}

		public Color getSelectedColor() {
			// Requires a selected item; with none, item is null and getColor throws
			// NullPointerException.
			ColorItem item = (ColorItem) getSelectedItem();
			return item.getColor();
		}

		public String toString() {
			return new Integer(getSelectedColor().getRGB()).toString();
		}

		public void paint(Graphics g) {
			// Fills the whole box with the selected color instead of drawing the usual combo box
			// look.
			g.setColor(getSelectedColor());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

	};
}
