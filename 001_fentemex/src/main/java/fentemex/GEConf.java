/*
 * Holds the application settings as an XML tree rooted at CONFIGURATION. The tree is built from
 * hard-coded defaults, then overlaid with the values of a saved file. The filename constructor
 * sets the defaults, merges the file over them and writes the whole tree back to the same file.
 * Shortcuts and the get/set helpers read and write fixed paths in that one shared tree. The static
 * os field is computed once when the class loads and picks platform-specific values such as the
 * script name and line ending. showDialog edits the tree through a modal dialog and saves it when
 * the dialog reports changes.
 */
package fentemex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Set;

/**
 * @see GEApp
 */
public class GEConf
{
	/**
	 * save writes to this name, so a GEConf built with the no-argument constructor saves to
	 * conf.ini in the working directory.
	 */
	protected String m_filename = "conf.ini";

	// Platform Identifiers
	public static final int osLinux		= 1;
	public static final int osWindows	= 2;
	public static final int osMacOsX	= 3;
	public static final int osUnknown	= 0;
	
	/**
	 * Computed once at class load; the int constants above are compile-time constants, so they are
	 * already set when this initializer runs.
	 */
	public static int os = setupOsIdentifier();

	private static int setupOsIdentifier()
	{
		// Matches by substring, so "Windows 10" contains "Windows" and gives osWindows. Names
		// matching none of the three checks, including other Unix systems, give osUnknown, so
		// isUnix is false for them.
		if (System.getProperty("os.name").indexOf("Linux") != -1)
			return osLinux;
		if (System.getProperty("os.name").indexOf("Windows") != -1)
			return osWindows;
		if (System.getProperty("os.name").indexOf("Mac OS X") != -1)
			return osMacOsX;
		return osUnknown;
	}

	/**
	 * Returns a true value if the program is running on a Linux platform
	 */
	boolean isLinux()
	{
		return os==osLinux;
	}

	/**
	 * Returns a true value if the program is running on a Mac OS X
	 */
	boolean isMac()
	{
		return os==osMacOsX;
	}

	/**
	 * Checks if the program is running under UNIX - Linux or MacOS
	 */
	boolean isUnix()
	{
		return isLinux() | isMac();
	}

	/**
	 * Returns a true value if it is running on a Windows platform
	 */
	boolean isWindows()
	{
		return os==osWindows;
	}


	/**
	 * Both constructors replace this placeholder in setDefaults.
	 */
	private XmlNode m_xml = new XmlNode();

	/**
	 * An inner class, so each call reads m_xml of the enclosing GEConf at call time. A tree
	 * swapped in later by load or setXml is seen without rebuilding shortcuts.
	 */
	class Shortcuts
	{
		// Properties - Visuals
		Color defaultForeColor()
		{
			// Color(int) uses only the low 24 bits as RGB and is opaque. The stored default
			// 0xff800000 therefore yields the same colour as the 0x800000 fallback.
			return new Color(m_xml.child("DIAGRAM/COLORS/CONTOUR").getInt(0x800000));
		}

		Color defaultFillColor()
		{
			return new Color(m_xml.child("DIAGRAM/COLORS/FILL").getInt(0xffffcc));
		}

		Color actorsFillColor()
		{
			return new Color(m_xml.child("DIAGRAM/COLORS/ACTORS").getInt(0xEEEEEE));
		}

		Color defaultCollapsedServiceColor()
		{
			return new Color(m_xml.child("DIAGRAM/COLORS/COLLAPSED-SERVICES").getInt(0xffcccc));
		}

		// Properties - Datalog
		String dlvExecutable()
		{
			return m_xml.child("DATALOG/DLV/EXECUTABLE").getValue("");
		}

		void dlvExecutable(String value)
		{
			m_xml.child("DATALOG/DLV/EXECUTABLE").setValue(value);
		}

		String smodelsExecutable()
		{
			return m_xml.child("DATALOG/SMODELS/EXECUTABLE").getValue("");
		}

		String smodelsLparse()
		{
			return lparse("DATALOG/SMODELS/LPARSE");
		}

		String smodelsAxioms()
		{
			return m_xml.child("DATALOG/SMODELS/AXIOMS").getValue("");
		}

		String cmodels1Executable()
		{
			return m_xml.child("DATALOG/CMODELS1/EXECUTABLE").getValue("");
		}

		String cmodels1Lparse()
		{
			return lparse("DATALOG/CMODELS1/LPARSE");
		}

		String cmodels1Axioms()
		{
			return m_xml.child("DATALOG/CMODELS1/AXIOMS").getValue("");
		}

		String cmodels2Executable()
		{
			return m_xml.child("DATALOG/CMODELS2/EXECUTABLE").getValue("");
		}

		String cmodels2Lparse()
		{
			return lparse("DATALOG/CMODELS2/LPARSE");
		}

		String cmodels2Axioms()
		{
			return m_xml.child("DATALOG/CMODELS2/AXIOMS").getValue("");
		}

		String assatExecutable()
		{
			return m_xml.child("DATALOG/ASSAT/EXECUTABLE").getValue("");
		}

		String assatLparse()
		{
			return lparse("DATALOG/ASSAT/LPARSE");
		}

		String assatAxioms()
		{
			return m_xml.child("DATALOG/ASSAT/AXIOMS").getValue("");
		}

		String lparse()
		{
			return m_xml.child("DATALOG/LPARSE").getValue("");
		}

		/**
		 * Prefers the solver-specific lparse path. If it is empty, it falls back to
		 * DATALOG/LPARSE, which setDefaults never sets, so that fallback is empty unless a loaded
		 * file supplies it.
		 */
		String lparse(String path)
		{
			XmlNode nd = m_xml.child(path);

			if (nd.getValue("").length() > 0)
				return nd.getValue("");

			return lparse();
		}

		String datalogInput()
		{
			// The getter passes true only at the DATALOG level, while the setter passes it at both
			// levels. The literal fallback matches the value setDefaults stores.
			return m_xml.item("DATALOG", true).item("INPUT").getValue("datalog/dl.input");
		}
		
		void datalogInput(String value)
		{
			m_xml.item("DATALOG", true).item("INPUT", true).setValue(value);
		}
		
		String datalogOutput()
		{
			return m_xml.item("DATALOG", true).item("OUTPUT").getValue("datalog/dl.output");
		}
		void datalogOutput(String value)
		{
			m_xml.item("DATALOG", true).item("OUTPUT", true).setValue(value);
		}

		String datalogBaseDir()
		{
			return m_xml.item("DATALOG", true).item("BASEDIR").getValue("datalog");
		}

		void datalogBaseDir(String value)
		{
			m_xml.item("DATALOG", true).item("BASEDIR", true).setValue(value);
		}

		String dlvAxioms()
		{
			return m_xml.child("DATALOG/DLV/AXIOMS").getValue("");
		}

		void dlvAxioms(String value)
		{
			m_xml.child("DATALOG/DLV/AXIOMS").setValue(value);
		}

		/**
		 * Any platform other than Windows, including unknown ones, gets the shell script.
		 */
		String scriptName()
		{
			if (isWindows())
				return "start.bat";
			else
				return "start.sh";
		}

		/**
		 * These return the node rather than its value, so dialogs can read and write the same node
		 * in place.
		 */
		XmlNode gridVisibility()
		{
			return m_xml.child("DIAGRAM/OPTIONS/GRID/VISIBLE");
		}

		XmlNode gridActive()
		{
			return m_xml.child("DIAGRAM/OPTIONS/GRID/ACTIVE");
		}

		XmlNode antialiasing()
		{
			return m_xml.child("DIAGRAM/OPTIONS/ANTIALIASING");
		}

		XmlNode depthVisible()
		{
			return m_xml.child("DIAGRAM/OPTIONS/SHOWDEPTH");
		}

		XmlNode hilightDerivedRels()
		{
			return m_xml.child("DIAGRAM/OPTIONS/HLDERIVEDRELS");
		}

		XmlNode useStandardTropos()
		{
			return m_xml.child("DIAGRAM/OPTIONS/STDTROPOS");
		}

		/**
		 * The fallback of true matches the default stored by setDefaults.
		 */
		boolean isGridVisible()
		{
			return gridVisibility().getBoolean(true);
		}

		boolean isGridActive()
		{
			return gridActive().getBoolean(true);
		}

		boolean isAntialiasingOn()
		{
			return antialiasing().getBoolean(true);
		}

		boolean isDepthVisible()
		{
			return depthVisible().getBoolean(true);
		}

		XmlNode datalogUseIds()
		{
			return m_xml.child("DATALOG/ENCODING/USE-IDS");
		}
	};

	// Platform-specific line separator
	public static String endl = System.getProperty("line.separator");

	public Shortcuts shortcuts = new Shortcuts();

	/**
	 * Defaults only; nothing is loaded or saved until load or save is called.
	 */
	public GEConf()
	{
		setDefaults();
	}

	/**
	 * The order matters. m_filename must be set before save. setDefaults must run before load,
	 * because load merges the file onto the current tree. save then writes the merged result back.
	 */
	public GEConf(String filename)
	{
		m_filename = filename;
		setDefaults();
		load(filename);
		save();
	}

	/**
	 * Creates the default values
	 */
	protected void setDefaults()
	{

		// Replacing the field drops the whole previous tree, so nodes fetched from the old tree no
		// longer belong to the configuration.
		m_xml = new XmlNode("CONFIGURATION");
		m_xml.setAttr("APP", "ST-Tool");

		// Each solver gets three output template entries, each carrying a name attribute, plus
		// AXIOMS, EXECUTABLE, INPUT and, for all but DLV, LPARSE paths.
		addChild(m_xml, "DATALOG/ASSAT/OUT/FILE:0", "datalog/templates/out_extensional.txt", "$file", new String[]
			{"name",		"Extensional"}		);
		addChild(m_xml, "DATALOG/ASSAT/OUT/FILE:1", "datalog/templates/out_intensional.txt", "$file", new String[]
			{"name",		"Intensional"}		);
		addChild(m_xml, "DATALOG/ASSAT/OUT/FILE:2", "datalog/templates/out_violation.txt", "$file", new String[]
			{"name",		"Violation"}		);
 		addChild(m_xml, "DATALOG/ASSAT/AXIOMS",		"datalog/templates/axioms-lparse.dl",	"$file", null);
		addChild(m_xml, "DATALOG/ASSAT/EXECUTABLE",	"datalog/bin/assat/assat",	"$file", null);
		addChild(m_xml, "DATALOG/ASSAT/LPARSE", 	"datalog/bin/assat/lparse",	"$file", null);
		addChild(m_xml, "DATALOG/ASSAT/INPUT",		"datalog/templates/in_prop_lparse.txt",	"$file", null);

		addChild(m_xml, "DATALOG/CMODELS1/OUT/FILE:0", "datalog/templates/out_extensional.txt", "$file", new String[]
			{"name",		"Extensional"}		);
		addChild(m_xml, "DATALOG/CMODELS1/OUT/FILE:1", "datalog/templates/out_intensional.txt", "$file", new String[]
			{"name",		"Intensional"}		);
		addChild(m_xml, "DATALOG/CMODELS1/OUT/FILE:2", "datalog/templates/out_violation.txt", "$file", new String[]
			{"name",		"Violation"}		);
 		addChild(m_xml, "DATALOG/CMODELS1/AXIOMS",		"datalog/templates/axioms-lparse.dl",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS1/EXECUTABLE",	"datalog/bin/cmodels/cmodels-1/cmodels-1",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS1/LPARSE", 	"datalog/bin/cmodels/cmodels-1/lparse",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS1/INPUT",		"datalog/templates/in_prop_lparse.txt",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS2/OUT/FILE:0", "datalog/templates/out_extensional.txt", "$file", new String[]
			{"name",		"Extensional"}		);
		addChild(m_xml, "DATALOG/CMODELS2/OUT/FILE:1", "datalog/templates/out_intensional.txt", "$file", new String[]
			{"name",		"Intensional"}		);
		addChild(m_xml, "DATALOG/CMODELS2/OUT/FILE:2", "datalog/templates/out_violation.txt", "$file", new String[]
			{"name",		"Violation"}		);
 		addChild(m_xml, "DATALOG/CMODELS2/AXIOMS",		"datalog/templates/axioms-lparse.dl",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS2/EXECUTABLE",	"datalog/bin/cmodels/cmodels-2/cmodels-2",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS2/LPARSE", 	"datalog/bin/cmodels/cmodels-2/lparse",	"$file", null);
		addChild(m_xml, "DATALOG/CMODELS2/INPUT",		"datalog/templates/in_prop_lparse.txt",	"$file", null);

		addChild(m_xml, "DATALOG/DLV/OUT/FILE:0",			"datalog/templates/out_extensional.txt",				"$file", new String[]
			{"name",		"Extensional"}		);
		addChild(m_xml, "DATALOG/DLV/OUT/FILE:1",			"datalog/templates/out_intensional.txt",				"$file", new String[]
			{"name",		"Intensional"}		);
		addChild(m_xml, "DATALOG/DLV/OUT/FILE:2",			"datalog/templates/out_violation.txt",					"$file", new String[]
			{"name",		"Violation"}		);
 		addChild(m_xml, "DATALOG/DLV/AXIOMS",			"datalog/templates/axioms-dlv.dl",			"$file", null);
		addChild(m_xml, "DATALOG/DLV/EXECUTABLE",		"datalog/bin/dlv-1.i386-linux-elf-gnulibc2.bin",	"$file", null);
		addChild(m_xml, "DATALOG/DLV/INPUT",			"datalog/templates/in_prop_dlv.txt",				"$file", null);

		addChild(m_xml, "DATALOG/SMODELS/OUT/FILE:0",		"datalog/templates/out_extensional.txt", "$file", new String[]
			{"name",		"Extensional"}		);
		addChild(m_xml, "DATALOG/SMODELS/OUT/FILE:1",		"datalog/templates/out_intensional.txt", "$file", new String[]
			{"name",		"Intensional"}		);
		addChild(m_xml, "DATALOG/SMODELS/OUT/FILE:2",		"datalog/templates/out_violation.txt", "$file", new String[]
			{"name",		"Violation"}		);
 		addChild(m_xml, "DATALOG/SMODELS/AXIOMS",		"datalog/templates/axioms-lparse.dl",	"$file", null);
		addChild(m_xml, "DATALOG/SMODELS/EXECUTABLE",	"datalog/bin/smodels/smodels",	"$file", null);
		addChild(m_xml, "DATALOG/SMODELS/LPARSE", 	"datalog/bin/smodels/lparse",	"$file", null);
		addChild(m_xml, "DATALOG/SMODELS/INPUT",		"datalog/templates/in_prop_lparse.txt",	"$file", null);
		// INPUT and OUTPUT pass a null editor, so they get no editor attribute.
		addChild(m_xml, "DATALOG/BASEDIR",				"datalog",					"$dir", null);
		addChild(m_xml, "DATALOG/INPUT",				"datalog/dl.input",			null, null);
		addChild(m_xml, "DATALOG/OUTPUT",				"datalog/dl.output",		null, null);
		addChild(m_xml, "DATALOG/ENCODING/USE-IDS",		"false",					"$bool", null);

		addChild(m_xml, "PROJECTS/DIRECTORY",			"projects",					"$dir", null);

		// String.valueOf(0xff800000) stores "-8388608", because the literal is a negative int.
		addChild(m_xml, "DIAGRAM/COLORS/CONTOUR", String.valueOf(0xff800000), "$color", null);
		addChild(m_xml, "DIAGRAM/COLORS/FILL", String.valueOf(0xffffffcc), "$color", null);
		addChild(m_xml, "DIAGRAM/COLORS/ACTORS", String.valueOf(0xEEEEEE), "$color", null);
		addChild(m_xml, "DIAGRAM/COLORS/COLLAPSED-SERVICES", String.valueOf(0xffcccc), "$color", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/ANTIALIASING",			"true",						"$bool", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/GRID/ACTIVE",			"true",						"$bool", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/GRID/VISIBLE",			"true",						"$bool", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/SHOWDEPTH",			"true",						"$bool", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/HLDERIVEDRELS", 		"false",					"$bool", null);
		addChild(m_xml, "DIAGRAM/OPTIONS/STDTROPOS", 		"false",					"$bool", null);
	}

	/**
	 * attr is a flat list of name/value pairs. An odd length throws ArrayIndexOutOfBoundsException
	 * at attr[i+1].
	 */
	XmlNode addChild(XmlNode ancestor, String path, String value, String[] attr)
	{
		XmlNode node = ancestor.child(path);
		node.setValue(value);
		if (attr != null)
		{
 			for (int i=0; i<attr.length; i+=2)
				node.setAttr(attr[i], attr[i+1]);
			return node;
		}

		return node;
	}

	/**
	 * The editor attribute is set after the attr pairs, so it overrides an "editor" pair given in
	 * attr.
	 */
	XmlNode addChild(XmlNode ancestor, String path, String value, String editor, String[] attr)
	{
		XmlNode node = addChild(ancestor, path, value, attr);
		if (editor != null)
			node.setAttr("editor", editor);

		return node;
	}

	public XmlNode item(String key)
	{
		return m_xml.item(key);
	}

	public XmlNode xml()
	{
		return m_xml;
	}

	/**
	 * Replaces the whole tree; Shortcuts and save use the new one from the next call on.
	 */
	public void setXml(XmlNode xml)
	{
		m_xml = xml;
	}


	/**
	 * Creates a direct child named by key.toString() when none exists, then stores the text. A
	 * null value throws NullPointerException at value.toString(). The numeric overloads below do
	 * the same with String.valueOf, so set("W", 2.5) stores "2.5".
	 */
	void set(Object key, Object value)
	{
		if (m_xml.item(key.toString()).exists() == false)
			m_xml.add(new XmlNode(key.toString()));

		m_xml.item(key.toString()).setValue(value.toString());
	}

	void set(Object key, double value)
	{
		if (m_xml.item(key.toString()).exists() == false)
			m_xml.add(new XmlNode(key.toString()));

		m_xml.item(key.toString()).setValue(String.valueOf(value));
	}

	void set(Object key, float value)
	{
		if (m_xml.item(key.toString()).exists() == false)
			m_xml.add(new XmlNode(key.toString()));

		m_xml.item(key.toString()).setValue(String.valueOf(value));
	}

	void set(Object key, int value)
	{
		if (m_xml.item(key.toString()).exists() == false)
			m_xml.add(new XmlNode(key.toString()));

		m_xml.item(key.toString()).setValue(String.valueOf(value));
	}

	String get(Object key)
	{
		return m_xml.item(key.toString()).getValue();
	}

	String get(String key, String def)
	{
		if (m_xml.item(key.toString()).exists() == false)
			return def;

		return m_xml.item(key.toString()).getValue();
	}

	/**
	 * These parse without catching, so stored text that is not a number throws
	 * NumberFormatException.
	 */
	double getDouble(String key)
	{
		return Double.parseDouble(get(key));
	}

	float getFloat(String key)
	{
		return Float.parseFloat(get(key));
	}

	int getInt(String key)
	{
		return Integer.parseInt(get(key));
	}

	/**
	 * A missing key returns String.valueOf(def), which parses back to def. Stored text like "abc"
	 * fails to parse and also returns def.
	 */
	int getInt(String key, int def)
	{
		String val = get(key, String.valueOf(def));

		if (val == null)
			return def;

		try
		{
			return Integer.parseInt(val);
		}
		catch(Exception ex)
		{

		}
		return def;
	}

	/**
	 * Boolean.valueOf does not throw and gives false for any text except "true" in any case. So
	 * "yes" returns false, and def is used only when get returns null.
	 */
	boolean getBool(String key, boolean def)
	{
		String val = get(key);

		if (val == null)
			return def;

		try
		{
			return Boolean.valueOf(val);
		}
		catch(Exception ex)
		{

		}
		return def;
	}

	/* Read/Write Settings */
	public void load(String filename)
	{
		// A missing file leaves the defaults untouched.
		File conffile = new File(filename);

		if (conffile.exists())
			m_xml = merge(m_xml, new XmlNode(conffile));
	}

	/**
	 * Walks every descendant path of x2 and copies its value and attributes onto the node at the
	 * same path in x1. Attributes found only in x1 are kept. Mutates and returns x1.
	 */
	XmlNode merge(XmlNode x1, XmlNode x2)
	{
		Set paths = x2.enumDescendantTags();

		Iterator it = paths.iterator();
		while (it.hasNext())
		{
			String path = (String)it.next();

			XmlNode n1 = x1.child(path);
			XmlNode n2 = x2.child(path);

			// Empty values keep the defaults
			if ("".equals(n2.getValue("")))
				continue;

			n1.setValue(n2.getValue(""));

			Set set = n2.enumAttributes();

			for (Iterator ait=set.iterator(); ait.hasNext(); )
			{
				String attr = (String) ait.next();
				n1.setAttr(attr, n2.getAttr(attr));
 			}
		}
		return x1;
	}

	/**
	 * Builds a flat tree from key=value lines. Only lines splitting into exactly two parts are
	 * kept. "a=b=c" is skipped, and so is "a=", because split drops the trailing empty part.
	 * Spaces around '=' stay in the key and value. On an I/O error the trace is printed and the
	 * lines read so far are returned.
	 */
	XmlNode readIniFile(String filename)
	{
		XmlNode xml = new XmlNode("CONFIGURATION");
		xml.setAttr("APP", "ST-Tool");

		try
		{
			RandomAccessFile file = new RandomAccessFile(filename, "r");

			int cc = 0;
			String line;
			for (line = file.readLine(); line != null; line = file.readLine())
			{
				line = line.trim();

				String[] tok = line.split("=");

				if (tok.length == 2)
					xml.add(new XmlNode(tok[0], tok[1]));
			}

			file.close();
			return xml;
		}
		catch(Exception e)
		{
		  e.printStackTrace();
		}

		return xml;
	}

	public void save()
	{
		// Writes the whole tree, defaults included, to the current file name.
		m_xml.write(new File(m_filename));
	}

	void writeIniFile()
	{

	}

	/**
	 * Unlike the static endl field, which follows the line.separator property, this picks the
	 * ending from the detected os alone.
	 */
	public String endl()
	{
		if (isWindows())
			return "\r\n";

		return "\n";
	}

	/**
	 * Entries are top-level nodes named MRU plus the number, so getMRU(2) reads MRU2. A missing
	 * entry gives "".
	 */
	public String getMRU(int n)
	{
		return m_xml.item("MRU"+n).getValue("");
	}

	public void setMRU(int n, String value)
	{
		set("MRU"+n, value);
	}

	///////////////////////////////////////////////////////////////////////////////
	// GUI //
	/////////

	public void showDialog(Frame parent)
	{
		// pack resizes the dialog to its preferred size, replacing the 400x300 set just before.
		GEConfDialog dlg = new GEConfDialog(parent, this);
		dlg.getPreferredSize();

		Rectangle r = parent.getBounds();
		dlg.setSize(new Dimension(400, 300));
		dlg.pack();

		// Center the window
		dlg.setLocation(r.x + (int)(r.getWidth()/2) - dlg.getWidth() / 2, r.y + (int)(r.getHeight()/2)  - dlg.getHeight() / 2);
		dlg.setModal(true);
		// A modal dialog blocks here until it closes, so the refresh and save below see the user's
		// final edits.
		dlg.show();

		// The view is refreshed on every close, but the file is written only when the dialog
		// reports a change.
		GEApp.getFrame().getView().evtRefresh();
		if (dlg.dataChanged())
		{
			save();
		}
	}
}
