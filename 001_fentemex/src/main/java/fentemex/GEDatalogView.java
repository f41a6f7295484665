/*
 * Turns the diagram in the current workspace into a Datalog program, shows it with HTML
 * highlighting, and runs it through one of five external solvers whose parsed answers appear on a
 * filtered Output tab. rebuildFormattedText walks actors, services and relations and emits a fact
 * or a conditional rule for each; the Highlighter passed in decides whether names get HTML markup
 * for display or stay plain for solver input and export. Each Solver writes that program to a
 * file, writes and runs a shell script holding its command line, then reads the output file back
 * and splits the answer into OutputItem atoms. The option and filter panels are shared by all
 * solvers, so each Select command first saves the panel state into the outgoing solver's m_options
 * and then rebuilds the panels for the incoming one. The Source text is regenerated on every
 * activation and, after an option change, the next time its tab is shown.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as the Datalog view, taking tab changes through stateChanged and tri-state option changes
 * through optionChanged.
 */
public class GEDatalogView implements GEView, ChangeListener, YesNoAutoPanelListener
{
	// solvers
	SolverDLV m_solverDLV = new SolverDLV();
	SolverCmodels1 m_solverCmodels1 = new SolverCmodels1();
	SolverCmodels2 m_solverCmodels2 = new SolverCmodels2();
	SolverSmodels m_solverSmodels = new SolverSmodels();
	SolverASSAT m_solverASSAT = new SolverASSAT();
	/**
	 * The toolbar commands refer to these solver instances directly; this array lists them with
	 * DLV at index 0.
	 */
	Solver m_solvers[] = new Solver[] { m_solverDLV, m_solverCmodels1, m_solverCmodels2, m_solverSmodels, m_solverASSAT };

	/**
	 * Starts as DLV to match the preselected toolbar button; because it is not null, the
	 * constructor's first SelectDLV().action() saves the panel state into DLV's own options before
	 * loading them.
	 */
	Solver m_solver = m_solvers[0];

	JPanel pnlContainer = new JPanel();
	JEditorPane txtSource = new JEditorPane();
	JEditorPane txtOutput = new JEditorPane();
	JToolBar tbrActions = new JToolBar();
	JPanel m_pnlOutPropList = new JPanel();
	ModelsPanel m_mplModelFiles = new ModelsPanel();
	FileListPanel m_flpFiles = new FileListPanel();
	/**
	 * Holds one CheckBoxList per FILE under the solver's OUT configuration, in file order; the
	 * list at index i pairs with the saved GROUP i in saveSolverOptions and restoreSolverOptions.
	 */
	ArrayList m_clbOutProp = new ArrayList();
	/**
	 * Replaced in createOptionsPanel by a panel labelled always, never and auto, which is the
	 * instance shown on screen and synced by evtActivated.
	 */
	YesNoAutoPanel triUseConditions = new YesNoAutoPanel();
	/**
	 * Decides, through usesCondition, whether relations become conditional rules; AUTO leaves the
	 * choice to each relation's own use-condition flag.
	 */
	TriState m_use_conditions = new TriState(TriState.AUTO);
	/**
	 * True while the Source tab text is stale; optionChanged sets it and stateChanged clears it
	 * after rebuilding.
	 */
	boolean m_rebuild_code = true;

	/**
	 * Resolves a configured path: absolute paths are kept, relative ones are joined to
	 * GEApp.location and canonicalized, so "bin/dlv" under /opt/app becomes /opt/app/bin/dlv. If
	 * canonicalization throws, the original relative File is returned and then resolves against
	 * the process working directory.
	 */
	File createAbsoluteFile(String path)
	{
		File f = new File(path);
		if (f.isAbsolute()) return f;
		File f2 = new File(GEApp.location.getPath() + File.separator + path);
		try
		{
			return f2.getCanonicalFile();
		}
		catch (IOException ex)
		{
			return f;
		}
	}

	/**
	 * Returns the button it was given so the call can be nested inside ButtonGroup.add.
	 */
	AbstractButton selectButton(AbstractButton btn, boolean selected)
	{
		btn.setSelected(selected);
		return btn;
	}

	/**
	 * Builds the toolbar and the three tabs, then selects DLV; the tab panels must exist first,
	 * because selecting a solver fills the model, file and filter panels that createOptionsPanel
	 * creates.
	 */
	public GEDatalogView()
	{
		pnlContainer.setLayout(new BorderLayout());

		// The two export commands receive a ready button and only add a tooltip through
		// createButton(btn); the Start command builds its own button.
		new ExportDlSource().add(tbrActions, new JButton(GEApp.loadIcon("dl-savesource.png")));
		new ExportDlOutput().add(tbrActions, new JButton(GEApp.loadIcon("dl-saveoutput.png")));
		tbrActions.addSeparator();
		new ExecSolver().add(tbrActions);
		tbrActions.addSeparator();
		// Groups the five solver toggle buttons so only one stays pressed; DLV is pressed from the
		// start to agree with m_solver.
		ButtonGroup grp = new ButtonGroup();
		grp.add(selectButton(new SelectDLV().add(tbrActions), true));
		grp.add(new SelectCmodels1().add(tbrActions));
		grp.add(new SelectCmodels2().add(tbrActions));
		grp.add(new SelectSmodels().add(tbrActions));
		grp.add(new SelectAssat().add(tbrActions));

		// stateChanged relies on this order: index 0 is Source and index 2 is Output.
		JTabbedPane tab = new JTabbedPane();
  		tab.addTab("Source", GEApp.loadIcon("dl-source.png"), createSourcePanel());
  		tab.addTab("Options", GEApp.loadIcon("dl-options.png"), createOptionsPanel());
  		tab.addTab("Output", GEApp.loadIcon("dl-output.png"), createOutputPanel());

  		pnlContainer.add(tab, BorderLayout.CENTER);
  		tab.addChangeListener(this);

  		pnlContainer.add(tbrActions, BorderLayout.NORTH);

  		// Loads DLV's property, filter and extra-file lists from the DATALOG/DLV configuration and
  		// shows its output, which stays empty until a first run.
  		new SelectDLV().action();
	}

	/**
	 * Refreshes the tab just selected: Output is redrawn from the current solver's last answers
	 * through the current filters, and Source is regenerated only if an option changed since it
	 * was last built.
	 */
	public void stateChanged(ChangeEvent evt)
	{
		JTabbedPane tab = (JTabbedPane)evt.getSource();

		// With three tabs this is only the Output tab, so filters changed on the Options tab take
		// effect here without running the solver again.
		if (tab.getSelectedIndex() > 1)
		{
			GEApp.beginWait();
  			txtOutput.setText(formatOutput(m_solver.getOutput()));
  			txtOutput.setCaretPosition(0);
  			GEApp.endWait();
		}

		if (tab.getSelectedIndex() == 0)
		{
			if (m_rebuild_code)
			{
				// The source is built from the workspace with HTML markup; the flag is cleared
				// only after the text is set, so a throw leaves it stale for the next visit.
				txtSource.setText(rebuildFormattedText(null, new HilightHtml()));
				txtSource.setCaretPosition(0);
				m_rebuild_code = false;
			}
		}
	}

	/**
	 * Called by the tri-state panel; the new choice changes which relations usesCondition turns
	 * into rules, so the source is marked for regeneration rather than rebuilt at once.
	 */
	public void optionChanged(YesNoAutoPanel ynap)
	{
		m_use_conditions.set(ynap.getOption());
		m_rebuild_code = true;
	}

    /**
     * Deletes a file and discards any exception; File.delete reports a missing file by returning
     * false, so a file that never existed is simply passed over.
     */
    protected void safeDeleteFile(String s)
    {
    	try
    	{
    		new File(s).delete();
    	}
    	catch (Exception ex)
    	{

    	}
    }

    ArrayList enumVisibleItems()
    {
    	ArrayList list = new ArrayList();

  		return list;
    }

    /**
     * The pane is set to HTML so the bold tags and <br> breaks from HilightHtml render, and it is
     * read-only because its text is regenerated from the diagram.
     */
    protected JPanel createSourcePanel()
    {
    	JPanel pnl = new JPanel();
    	pnl.setLayout(new BorderLayout());

        txtSource.setContentType("text/html");
        txtSource.setEditable(false);

        JScrollPane scrTextContainer = new JScrollPane();
        scrTextContainer.getViewport().add(txtSource);

        pnl.add(scrTextContainer, BorderLayout.CENTER);
        return pnl;
    }

    /**
     * Lays out the left side as stacked rows (property choice, extra files, the condition question
     * and its tri-state panel) in a SpringLayout, and the right side as the output filter lists
     * that loadSolverOptions fills later.
     */
    protected JComponent createOptionsPanel()
    {
    	JSplitPane split = new JSplitPane();

    	JPanel pnlLeft = new JPanel();
    	pnlLeft.setLayout(new BorderLayout());

    	JScrollPane scr = new JScrollPane();
    	// This local panel shadows the root field of the same name; it holds the SpringLayout rows
    	// that addRowComponent expects.
    	JPanel pnlContainer = new JPanel();
    	pnlContainer.setLayout(new SpringLayout());
		scr.getViewport().add(pnlContainer);

		// Each addRowComponent call returns its component, which becomes the anchor the next row
		// is placed under; null places the first row at the container top.
		Component northc = null;

    	// Choose property
		JPanel pnlProp = new JPanel();
		pnlProp.setLayout(new BorderLayout());

		pnlProp.setBorder(null);
		m_mplModelFiles.setBorder(null);
    	pnlProp.add(new JLabel("Choose properties"), BorderLayout.NORTH);
    	pnlProp.add(m_mplModelFiles, BorderLayout.CENTER);
    	northc = addRowComponent(pnlContainer, pnlProp, northc);

    	// Extra files
		JPanel pnlFiles = new JPanel();
		pnlFiles.setLayout(new BorderLayout());

		m_flpFiles.setBorder(null);
		pnlFiles.add(new JLabel("Add files with further specifications"), BorderLayout.NORTH);
		pnlFiles.add(m_flpFiles, BorderLayout.CENTER);
    	northc = addRowComponent(pnlContainer, pnlFiles, northc);

    	// Conditions on relations
 		northc = addRowComponent(pnlContainer, new JLabel("Use conditions for relations?"), northc);
    	// The panel built here replaces the field's first instance, so later code that reads or
    	// sets triUseConditions works on this visible one.
    	triUseConditions = new YesNoAutoPanel("always", "never", "auto");
    	triUseConditions.addChangeListener(this);
    	northc = addRowComponent(pnlContainer, triUseConditions, northc);

    	// Left
    	pnlLeft.add(scr, BorderLayout.CENTER);
    	scr.setBorder(null);

    	split.setLeftComponent(pnlLeft);

    	// Output filters
    	JPanel pnlRight = new JPanel();
		Component northc1 = null;

		JScrollPane scr1 = new JScrollPane();
		scr1.setBorder(null);

		// A GridLayout with a fixed row count of one places every filter list side by side; the
		// column figure is ignored once rows are set, so four lists give four columns.
		m_pnlOutPropList.setLayout(new GridLayout(1, 3));
		scr1.getViewport().add(m_pnlOutPropList);

    	pnlRight.setLayout(new BorderLayout());
    	pnlRight.add(new JLabel("Output filters"), BorderLayout.NORTH);
    	pnlRight.add(scr1, BorderLayout.CENTER);

    	split.setRightComponent(pnlRight);
    	split.setBorder(null);
    	// Gives the left options side 300 pixels at first.
    	split.setDividerLocation(300);

		return split;
   }

   /**
    * Builds one checkbox per line of the file, in file order, and selects every box, so a filter
    * shows all its atoms until restoreSolverOptions applies saved choices.
    */
   CheckBoxList createListFromFile(String filename)
   {
   		CheckBoxList chkList = new CheckBoxList();
   		ArrayList list = getList(filename);

		for (int i = 0; i < list.size(); ++i)
		{
			chkList.add((String)list.get(i));
		}

		chkList.selectAll();
		return chkList;
   }

   /**
    * Reads a file line by line into a list, keeping each line as read, blank lines included.
    * RandomAccessFile.readLine turns each byte into one char, so bytes above 127 are not decoded
    * as multi-byte text.
    */
   ArrayList getList(String filename)
   {
   		ArrayList list = new ArrayList();

   		try
   		{
   			// Any read error, a missing file included, yields an empty list, and so an empty
   			// checkbox list.
   			RandomAccessFile file = new RandomAccessFile(filename, "r");
   			int cc = 0;
   			String line = file.readLine();

   			while (line != null)
   			{
   				list.add(line);
   				line = file.readLine();
   			}
   			file.close();

   		}
   		catch (Exception e)
   		{
   			return new ArrayList();
		}

		return list;
   }

   /**
    * Collects the visible items of every filter list into one list; a name shown by several lists
    * appears several times, which does no harm because formatOutput only asks contains.
    */
   ArrayList getVisibleOutProp()
   {
   		ArrayList list = new ArrayList();

   		for (int i = 0; i < m_clbOutProp.size(); ++i)
   		{
   			list.addAll(((CheckBoxList)m_clbOutProp.get(i)).getVisibleItems());
   		}

   		return list;
   }

   /**
    * Builds the read-only HTML pane that shows the atoms produced by formatOutput.
    */
   protected JPanel createOutputPanel()
   {
   		JPanel pnl = new JPanel();

   		txtOutput.setEditable(false);
        JScrollPane scr = new JScrollPane();
        scr.getViewport().add(txtOutput);
        txtOutput.setContentType("text/html");

   		pnl.setLayout(new BorderLayout());
   		pnl.add(scr, BorderLayout.CENTER);
        return pnl;
   }

   /**
    * Pins the component 5 pixels inside the container's left and right edges and 5 pixels below
    * the anchor, or below the container top when the anchor is null, adds it and returns it as the
    * next anchor. The container must use a SpringLayout, or the casts throw ClassCastException.
    */
   Component addRowComponent(Container c, Component cmp, Component northc)
   {
    	((SpringLayout)c.getLayout()).putConstraint(SpringLayout.EAST, cmp, -5, SpringLayout.EAST, c);
    	((SpringLayout)c.getLayout()).putConstraint(SpringLayout.WEST, cmp, 5, SpringLayout.WEST, c);

    	if (northc != null)
    	{
    		((SpringLayout)c.getLayout()).putConstraint(SpringLayout.NORTH, cmp, 5, SpringLayout.SOUTH, northc);
    	}
    	else
    	{
    		((SpringLayout)c.getLayout()).putConstraint(SpringLayout.NORTH, cmp, 5, SpringLayout.NORTH, c);
		}

    	c.add(cmp);
    	return cmp;
	}

    /**
     * Rebuilds the Options panels from a solver's configuration node: the INPUT entries fill the
     * model panel with all selected, and each OUT/FILE value is a path, resolved by
     * GEApp.createAbsoluteFile, whose lines become one filter checkbox list. Extra files are
     * emptied because they belong to each solver and come back through restoreSolverOptions.
     */
    void loadSolverOptions(XmlNode xml)
    {
    	m_mplModelFiles.clear();
    	m_mplModelFiles.load(xml.item("INPUT"));
    	m_mplModelFiles.selectAll();


    	XmlNodeList out_prop = xml.item("OUT").getChilds("FILE");

    	m_clbOutProp.clear();
    	m_pnlOutPropList.removeAll();
   		// The filter panel is hidden while its lists are removed and re-added, and shown again
   		// once all are in place.
   		m_pnlOutPropList.setVisible(false);

   		for (int i = 0; i < out_prop.size(); ++i)
   		{
	   		CheckBoxList clb = createListFromFile(GEApp.createAbsoluteFile(out_prop.node(i).getValue()).getPath());
	   		m_pnlOutPropList.add(clb);
	   		m_clbOutProp.add(clb);
   		}

   		m_flpFiles.clear();
   		m_pnlOutPropList.setVisible(true);
	}

	/**
	 * Reapplies a solver's choices saved by saveSolverOptions onto panels just built by
	 * loadSolverOptions; the first time a solver is selected its options node is empty and nothing
	 * changes. Saved GROUP i goes to filter list i, so the configured OUT file order must stay the
	 * same between saving and restoring, and the group count must not exceed the number of lists.
	 */
	void restoreSolverOptions(XmlNode xml)
	{
		// Add files
		int n = xml.getChildCount("EXTRA-FILES");

		for (int i = 0; i < n; ++i)
		{
			// Each EXTRA-FILES node holds one path, in the order saveSolverOptions wrote them.
			m_flpFiles.addFile(xml.item("EXTRA-FILES", i).getValue());
		}

		// Properties to include
		XmlNodeList childs = xml.item("PROPERTY-FILES", true).getChilds();
		n = childs.size();

		for (int i = 0; i < n; ++i)
		{
			XmlNode nd = childs.node(i);
			// The child tag is the property entry name and its value the checkbox state, with true
			// passed as the fallback value.
			m_mplModelFiles.select(nd.getTag(), nd.getBoolean(true));
		}

		// Output filters
		childs = xml.item("OUTPUT-PROPERTIES", true).getChilds("GROUP");
		n = childs.size();

		for (int i = 0; i < n; ++i)
		{
			CheckBoxList cbl = (CheckBoxList)m_clbOutProp.get(i);
			ArrayList items = cbl.getItems();
			XmlNodeList nodes = childs.node(i).getChilds();

			for (int j = 0; j < nodes.size(); ++j)
			{
				XmlNode node = nodes.node(j);
				// Checkboxes are found by the text they were saved under in saveSolverOptions.
				cbl.getComponent(node.getTag()).setSelected(node.getBoolean(true));
			}
		}
	}

	/**
	 * Writes the panel state into a solver's options node: extra files as indexed EXTRA-FILES
	 * nodes, each property entry as PROPERTY-FILES/<entry> with its selected state, and each
	 * filter list as OUTPUT-PROPERTIES/GROUP i with one child per checkbox, keyed by the checkbox
	 * text.
	 */
	void saveSolverOptions(XmlNode xml)
	{
		// Save extra files; the old list goes first, so a file taken off does not come back
		xml.m_childs.removeAll(xml.getChilds("EXTRA-FILES"));
		ArrayList files = m_flpFiles.getFiles();

		for (int i = 0; i < files.size(); ++i)
		{
			xml.item("EXTRA-FILES", i, true).setValue(files.get(i).toString());
		}

		// Properties
		ArrayList entries = m_mplModelFiles.getEntries();

		// The entry's toString is both the node name and the key used to look up its checkbox.
		for (int i = 0; i < entries.size(); ++i)
		{
			xml.child("PROPERTY-FILES/" + entries.get(i).toString()).
				setValue(m_mplModelFiles.getComponent(entries.get(i).toString()).isSelected());
		}

		// Save output filters
		for (int i = 0; i < m_clbOutProp.size(); ++i)
		{
			CheckBoxList cbl = (CheckBoxList)m_clbOutProp.get(i);
			XmlNode nd = xml.item("OUTPUT-PROPERTIES", true).item("GROUP", i, true);
			ArrayList items = cbl.getItems();

			for (int j = 0; j < items.size(); ++j)
			{
				JCheckBox chk = cbl.getComponent((String)items.get(j));
				// restoreSolverOptions finds the checkbox again through this same text.
				nd.item(chk.getText(), true).setValue(chk.isSelected());
			}
		}
	}

    // GEView

	public java.awt.Component getComponent()
	{
		return pnlContainer;
	}

	public String getTitle()
	{
		return "Datalog";
	}

	public String getTooltip()
	{
		return "";
	}

	public ImageIcon getIcon()
	{
		// Loads the icon through GEXmlView's class, so dl.png is looked up beside that class's
		// resources.
		return new ImageIcon(GEXmlView.class.getResource("dl.png"));
	}

	/**
	 * Reads the saved view settings: use-conditions with 0 as fallback and, when a files node
	 * exists, the extra-file list rebuilt from its children in order. The tri-state panel picks up
	 * the new value in evtActivated.
	 */
	public void readSettings(XmlNode xml)
	{
		m_use_conditions.set(xml.item("use-conditions").getInt(0));

		if (xml.item("files").exists())
		{
			m_flpFiles.clear();

			// Children are read by index whatever their tag, so the "file" tags written by
			// writeSettings are not checked.
			for (int i = 0; i < xml.item("files").childsCount(); ++i)
			{
				m_flpFiles.addFile(xml.item("files").item(i).getValue());
			}

			return;
		}

	}

	/**
	 * Mirrors readSettings: the tri-state value first, then a files node with one file child per
	 * extra file in list order.
	 */
	public void writeSettings(XmlNode xml)
	{
		xml.add("use-conditions", m_use_conditions.get());
		ArrayList files = m_flpFiles.getFiles();
		XmlNode files_xml = xml.add(new XmlNode("files"));

		for (int i = 0; i < files.size(); ++i)
		{
			files_xml.add("file", files.get(i).toString());
		}
	}

	/**
	 * Regenerates the highlighted source every time the view is activated and puts the tri-state
	 * panel back in line with m_use_conditions. If the rebuild throws, the stack trace is printed,
	 * the previous source text stays, and the cursor is still reset.
	 */
	public void evtActivated()
	{
		GEApp.getFrame().setCursor(Cursor.WAIT_CURSOR);

		try
		{
			txtSource.setText(rebuildFormattedText(GEApp.getDocument().getXml(), new HilightHtml()));
			txtSource.setCaretPosition(0);
			triUseConditions.setOption(m_use_conditions.get());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		GEApp.getFrame().setCursor(Cursor.DEFAULT_CURSOR);
	}

	public void evtDeactivated()
	{

	}

	public void evtRefresh()
	{


	}

	public void evtNewScenario()
	{

	}

	// Datalog

	String formatOutput(ArrayList output)
	{
		// Turns parsed atoms into HTML lines, one per atom whose name is ticked in a visible
		// filter list. With "owns" ticked, the atom owns(a, s) becomes "<b>owns</b>( a<b>,</b> s
		// )<br>", and with ids on an argument id42 shows as the caption of node 42.
		String txt = "";
		ArrayList vis_output = getVisibleOutProp();
		Formatter format = new Formatter();

		for (int i = 0; i < output.size(); ++i)
		{
			OutputItem it = (OutputItem)output.get(i);
			String basename = it.name;
			String numbers = "1234567890";

			// all and_decompositionN share one filter entry
			if (basename.startsWith("and_decomposition")) basename = "and_decomposition";

			if (vis_output.contains(basename))
			{
				// The filter check uses the collapsed name while the line shows the full one, such
				// as and_decomposition3.
				txt += "<b>" + it.name.trim() + "</b>( " + format.formatParameters(it.getParameterList()) + " )<br>";
			}
		}

		return txt;
	}

	/**
	 * Overwrites the named file with the text in the platform default encoding; an error becomes
	 * an alert instead of an exception, so callers carry on after a failed write.
	 */
	void write(String text, String filename)
	{
		try
		{
			PrintWriter out = new PrintWriter(new FileOutputStream(new File(filename)));
  			out.write(text);
  			out.close();
  		}
  		catch (Exception ex)
  		{
  			GEApp.alert(ex.getMessage());
  		}
	}

	/**
	 * Builds the extra arguments for the solver command line: the model panel's files, then the
	 * added extra files, each passed through quote and followed by a space, e.g. "'a.dl' 'b.dl' "
	 * on a system other than Windows.
	 */
	String printExtraFiles()
	{
		String ef = "";
		ArrayList mfs = m_mplModelFiles.getFiles();

		for (int i = 0; i < mfs.size(); ++i)
		{
			ef += quote(mfs.get(i)) + " ";
		}

		ArrayList flp = m_flpFiles.getFiles();

		for (int i = 0; i < flp.size(); ++i)
		{
			ef += quote(flp.get(i)) + " ";
		}

		return ef;
	}

	/**
	 * A path as one word of the solver script: in double quotes for start.bat, else in single
	 * quotes, with each ' in it written '\''.
	 */
	String quote(Object path)
	{
		if (GEApp.getConf().isWindows())
			return "\"" + path + "\"";
		// For example /tmp/o'k.dl becomes '/tmp/o'\''k.dl': the quote is closed, an escaped quote
		// is written, and a new quote is opened.
		return "'" + path.toString().replace("'", "'\\''") + "'";
	}

	/**
	 * Replaces every occurrence of chars[i] with replacement[i]; replacement must be at least as
	 * long as chars, or charAt throws StringIndexOutOfBoundsException.
	 */
	String replaceChars(String str, String chars, String replacement)
	{
		for (int i = 0; i < chars.length(); ++i)
		{
			str = str.replace(chars.charAt(i), replacement.charAt(i));
		}

		return str;
	}

	/**
	 * Makes a caption usable as a lower-case Datalog constant: every character outside ASCII
	 * letters, digits, underscore and space becomes '_', the result is trimmed, spaces become '_',
	 * and it is lower-cased. "Bank's Clerk " gives "Bank_s Clerk " after the loop, then
	 * "bank_s_clerk"; captions that normalize alike, such as "a b" and "a_b", give the same
	 * constant.
	 */
	protected String caption_var(String s)
	{
		String validchars = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890_ ";

		for (int i = 0; i < s.length(); ++i)
		{
			if (validchars.indexOf(s.charAt(i)) == -1)
			{
				// String.replace swaps every occurrence of this character at once and keeps the
				// length, so the loop index stays valid.
				s = s.replace(s.charAt(i), '_');
			}
		}

		return replaceChars(s.trim(), " ',", "___").toLowerCase();
	}

	/**
	 * Builds the id form of a node name, e.g. guid 42 gives "id42"; Formatter.formatParameter
	 * turns it back into a caption for display.
	 */
	String id_var(int id)
	{
		return "id" + id;
	}

	/**
	 * Names a node by its normalized caption unless the datalogUseIds setting is on (fallback
	 * false), in which case the guid form is used; the id form stays distinct for nodes whose
	 * captions normalize alike.
	 */
	String variable(GEDataModel node)
	{
		if (!GEApp.getConf().shortcuts.datalogUseIds().getBoolean(false)) return caption_var(node.getCaption());
		return id_var(node.getGuid());
	}

	/**
	 * Picks the connectors that link sub-goals to this service: those whose relation type is
	 * exactly "Composition" and whose endg end holds this service's data, each kept once.
	 */
	ArrayList extractCompositionConnectors(ArrayList connectors, GEService.DataModel service)
	{
		ArrayList list = new ArrayList();

		for (int i = 0; i < connectors.size(); ++i)
		{
			GERelation.Connector ctn = (GERelation.Connector)connectors.get(i);

			if (ctn.getRelation().getType().compareTo("Composition") == 0
				&& ctn.endg.getData() == service
				&& !list.contains(ctn))
			{
				list.add(ctn);
			}
		}

		return list;
	}

	/**
	 * Decides whether a relation is written as a rule with its condition as body. A blank
	 * condition always means no; otherwise NO and YES force the answer, and AUTO falls back to the
	 * relation's own use-condition flag, which defaults to false. For example, condition "p(A1)"
	 * under AUTO with no flag gives a plain fact.
	 */
	boolean usesCondition(GERelation.DataModel rel)
	{
		if (rel.getDlProperties().item("condition", true).getString("").trim().length() < 1) return false;
		if (m_use_conditions.get() == TriState.NO) return false;
		if (m_use_conditions.get() == TriState.YES) return true;
		return rel.getDlProperties().item("use-condition", true).getBool(false);
	}

    /**
     * Generates the whole program from the workspace in this order: one type fact per actor (plus
     * monitor for monitoring actors), a blank line, one type fact per service, a blank line, the
     * or_subgoal and and_decompositionN facts, then the clauses for relations. hl decides the
     * markup: HilightHtml for the Source tab, NoHilight for solver input and export. A clause
     * whose lookup throws NullPointerException is left out and the rest of the program is still
     * produced.
     */
    protected String rebuildFormattedText(XmlNode xml, Highlighter hl)
    {
		String txt = "";
		int i = 0, r = 0;

		// actors
		ArrayList actors = GEApp.getWorkspace().enumData(GEActor.DataModel.class);

		for (i = 0; i < actors.size(); ++i)
		{
			GEActor.DataModel actor = (GEActor.DataModel)actors.get(i);

			if (actor != null)
			{
				// The actor type, lower-cased, is the predicate, so an actor of type Role
				// captioned "Clerk" gives "role( clerk )." without markup.
				txt += hl.hilight(actor.getType().toLowerCase()) + "( " + hl.variable(variable(actor)) + " )." + hl.endl();
 				if (actor.isMonitoring()) txt += hl.hilight("monitor") + "( " + hl.variable(variable(actor)) + " )." + hl.endl();
			}
		}

		txt += hl.endl();

		// services
		ArrayList services = GEApp.getWorkspace().enumData(GEService.DataModel.class);

		for (i = 0; i < services.size(); ++i)
		{
			GEService.DataModel service = (GEService.DataModel)services.get(i);

			if (service != null)
			{
				txt += hl.hilight(service.getType().m_name.toLowerCase()) + "( " + hl.variable(variable(service)) + " )." + hl.endl();
			}
		}

		txt += hl.endl();

		// 'or' subgoals and 'and' decompositions
		for (i = 0; i < services.size(); ++i)
		{
			GEService.DataModel service = (GEService.DataModel)services.get(i);

			if (service != null)
			{
				// Each service is expected to have a GEService.Node in the workspace, since its
				// connectors come from that node.
				ArrayList connectors = ((GEService.Node)GEApp.getWorkspace().findObjectByData(service)).getConnectors();
				ArrayList composition_connectors = extractCompositionConnectors(connectors, service);

				// Services without composition links get neither or_subgoal nor and_decomposition
				// facts.
				if (composition_connectors.size() >= 1)
 				{
 					// For an OR service each sub-goal gets a fact of its own, sub-goal first and
 					// service second, e.g. or_subgoal( g1, s).
 					if (service.getOp() == GEService.opOR)
 					{
						for (r = 0; r < composition_connectors.size(); ++r)
						{
							GERelation.Connector ctn = (GERelation.Connector)composition_connectors.get(r);
							GERelation.DataModel.Composition composition = (GERelation.DataModel.Composition)ctn.getRelation();

							try
							{
								// If the composer goal is not found, variable(null) throws and
								// only this fact is dropped.
								txt += hl.hilight("or_subgoal") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(composition.getComposer()))) + ", " + hl.variable(variable(service)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
					else
 					{
						// N is the number of sub-goals listed after the service, e.g.
						// and_decomposition2(s, g1, g2).
						int n = composition_connectors.size();
						// Any op other than opOR takes this branch and gets a single fact listing
						// all sub-goals.
						txt += hl.hilight("and_decomposition" + String.valueOf(n)) + "( " + hl.variable(variable(service));

						for (r = 0; r < composition_connectors.size(); ++r)
						{
							GERelation.Connector ctn = (GERelation.Connector)composition_connectors.get(r);
							GERelation.DataModel.Composition composition = (GERelation.DataModel.Composition)ctn.getRelation();

							try
							{
								txt += ", " + hl.variable(variable(GEApp.getDocument().findGoal(composition.getComposer())));
							}
							catch (NullPointerException ex)
							{

							}
						}

						txt += ")." + hl.endl();
					}
				}
			}
		}

		// Relations are handled by their data model type, each with its own predicate.
		ArrayList relations = GEApp.getWorkspace().enumData(GERelation.DataModel.class);

		for (i = 0; i < relations.size(); ++i)
		{
			GERelation.DataModel relation = (GERelation.DataModel)relations.get(i);

			// skip orphaned ternaries
			if (relation instanceof GERelation.DataModel.Ternary && ((GERelation.DataModel.Ternary)relation).isOrphan()) continue;

			// dependencies
			if (relation instanceof GERelation.DataModel.Dependency)
			{
				GERelation.DataModel.Dependency dependency = (GERelation.DataModel.Dependency)relation;
				GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(dependency.getDependumId());
				// A relation whose dependum goal cannot be found produces nothing at all, not even
				// in rule form.
				if (dependum == null) continue;

				// In rule form the head uses the variables A1, A2 and S and the body is the
				// condition text as written, e.g. depends( A1, A2, S) :- p(A1).
				if (usesCondition(dependency))
				{
					try
					{
 						txt += hl.hilight("depends") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + dependency.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
					}
					catch (NullPointerException ex)
					{

					}
				}
				else
				{
					try
					{
 						// Depender and dependee go through findProperDataModel, so a service on
 						// either side is named by its owning actor; the dependum keeps its own
 						// name.
 						txt += hl.hilight("depends") + "( " + hl.variable(variable(findProperDataModel(dependency.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(dependency.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
					}
					catch (NullPointerException ex)
					{

					}
				}
			}

			// delegation execution
			if (relation instanceof GERelation.DataModel.DelegationExecution)
			{
				GERelation.DataModel.DelegationExecution delegation = (GERelation.DataModel.DelegationExecution)relation;
				GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(delegation.getDependumId());
				if (dependum == null) continue;

				if (usesCondition(delegation))
				{
					// Depth -1 selects the full_ predicate with no depth argument; any other depth
					// is appended, e.g. depth 2 gives del_exec( a, b, s, 2).
					if (delegation.getDepth() == -1)
					{
						try
						{
 							txt += hl.hilight("full_del_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + delegation.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
					else
					{
						try
						{
 							txt += hl.hilight("del_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ", " + delegation.getDepth() + ") :- " + delegation.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
				}
				else
				{
					if (delegation.getDepth() == -1)
					{
						try
						{
 							txt += hl.hilight("full_del_exec") + "( " + hl.variable(variable(findProperDataModel(delegation.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(delegation.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
					else
					{
						try
						{
 							txt += hl.hilight("del_exec") + "( " + hl.variable(variable(findProperDataModel(delegation.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(delegation.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ", " + delegation.getDepth() + ")." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
				}
			}

			// delegation permission
			if (relation instanceof GERelation.DataModel.DelegationPermission)
			{
				GERelation.DataModel.DelegationPermission dp = (GERelation.DataModel.DelegationPermission)relation;
				GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(dp.getDependumId());
				if (dependum == null) continue;

				if (usesCondition(dp))
				{
					if (dp.getDepth() == -1)
					{
						try
						{
 							// The permission id is the relation's own id when it is not blank,
 							// otherwise "id" followed by its guid (lower-case, so a constant and
 							// not a variable), and an id fact with the same key is always emitted
 							// below.
 							txt += hl.hilight("full_del_perm") + "( " + (dp.getId().trim().length() > 0 ? dp.getId() : "id" + dp.getGuid()) + ", " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + dp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
					else
					{
						try
						{
 							txt += hl.hilight("del_perm") + "( " + (dp.getId().trim().length() > 0 ? dp.getId() : "id" + dp.getGuid()) + ", " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ", " + dp.getDepth() + ") :- " + dp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
				}
				else
				{
					if (dp.getDepth() == -1)
					{
						try
						{
 							txt += hl.hilight("full_del_perm") + "( " + (dp.getId().trim().length() > 0 ? dp.getId() : "id" + dp.getGuid()) + ", " + hl.variable(variable(findProperDataModel(dp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(dp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
					else
					{
						try
						{
 							txt += hl.hilight("del_perm") + "( " + (dp.getId().trim().length() > 0 ? dp.getId() : "id" + dp.getGuid()) + ", " + hl.variable(variable(findProperDataModel(dp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(dp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ", " + dp.getDepth() + ")." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
				}

				// The id fact is written whether or not the clause above succeeded, with the same
				// key, e.g. id( id17). for an unnamed permission with guid 17.
				try
				{
 					txt += hl.hilight("id") + "( " + (dp.getId().trim().length() > 0 ? dp.getId() : "id" + dp.getGuid()) + ")." + hl.endl();
				}
				catch (NullPointerException ex)
				{

				}
			}

			// distrust execution
			if (relation instanceof GERelation.DataModel.DistrustExecution)
			{
				// From here on the checks form one if-else chain: a distrust execution or distrust
				// permission ends it, and only other relations reach the trust, monitoring,
				// ownership and association cases.
				GERelation.DataModel.DistrustExecution te = (GERelation.DataModel.DistrustExecution)relation;
				GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(te.getDependumId());
				if (dependum == null) continue;

				if (usesCondition(te))
				{
					try
					{
 						txt += hl.hilight("distrust_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + te.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
					}
					catch (NullPointerException ex)
					{

					}
				}
				else
				{
					try
					{
 						txt += hl.hilight("distrust_exec") + "( " + hl.variable(variable(findProperDataModel(te.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(te.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
					}
					catch (NullPointerException ex)
					{

					}
				}
			}
			else
			// distrust permission
			if (relation instanceof GERelation.DataModel.DistrustPermission)
			{
				GERelation.DataModel.DistrustPermission tp = (GERelation.DataModel.DistrustPermission)relation;
				GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(tp.getDependumId());
				if (dependum == null) continue;

				// Only depth -1 produces a clause for a distrust permission; any other depth
				// writes nothing for it.
				if (tp.getDepth() == -1)
				{
					if (usesCondition(tp))
					{
						try
						{
 							txt += hl.hilight("distrust_perm") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + tp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
					else
					{
						try
						{
 							txt += hl.hilight("distrust_perm") + "( " + hl.variable(variable(findProperDataModel(tp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(tp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
						}
						catch (NullPointerException ex)
						{

						}
					}
				}
			}
			else
			{
				// trust execution
				if (relation instanceof GERelation.DataModel.TrustExecution)
				{
					GERelation.DataModel.TrustExecution te = (GERelation.DataModel.TrustExecution)relation;
					GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(te.getDependumId());
					if (dependum == null) continue;

					if (usesCondition(te))
					{
						if (te.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + te.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ", " + te.getDepth() + ") :- " + te.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
					else
					{
						if (te.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_exec") + "( " + hl.variable(variable(findProperDataModel(te.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(te.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_exec") + "( " + hl.variable(variable(findProperDataModel(te.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(te.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ", " + te.getDepth() + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}

				// trust permission
				if (relation instanceof GERelation.DataModel.TrustPermission)
				{
					GERelation.DataModel.TrustPermission tp = (GERelation.DataModel.TrustPermission)relation;
					GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(tp.getDependumId());
					if (dependum == null) continue;

					if (usesCondition(tp))
					{
						if (tp.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_perm") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + tp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_perm") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ", " + tp.getDepth() + ") :- " + tp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
					else
					{
						if (tp.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_perm") + "( " + hl.variable(variable(findProperDataModel(tp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(tp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_perm") + "( " + hl.variable(variable(findProperDataModel(tp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(tp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ", " + tp.getDepth() + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}

				// trust monitor
				if (relation instanceof GERelation.DataModel.TrustMonitor)
				{
					GERelation.DataModel.TrustMonitor te = (GERelation.DataModel.TrustMonitor)relation;
					GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(te.getDependumId());
					if (dependum == null) continue;

					if (usesCondition(te))
					{
						if (te.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_mon") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + te.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_mon") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ", " + te.getDepth() + ") :- " + te.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
					else
					{
						if (te.getDepth() == -1)
						{
							try
							{
 								txt += hl.hilight("full_trust_mon") + "( " + hl.variable(variable(findProperDataModel(te.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(te.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("trust_mon") + "( " + hl.variable(variable(findProperDataModel(te.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(te.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ", " + te.getDepth() + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}

				// monitoring permission
				if (relation instanceof GERelation.DataModel.MonitoringPermission)
				{
					GERelation.DataModel.MonitoringPermission tp = (GERelation.DataModel.MonitoringPermission)relation;
					GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(tp.getDependumId());
					if (dependum == null) continue;

					// As with distrust permissions, only depth -1 yields a monitoring_perm clause.
					if (tp.getDepth() == -1)
					{
						if (usesCondition(tp))
						{
							try
							{
 								txt += hl.hilight("monitoring_perm") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + tp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("monitoring_perm") + "( " + hl.variable(variable(findProperDataModel(tp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(tp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}
				else
				// monitoring execution
				if (relation instanceof GERelation.DataModel.MonitoringExecution)
				{
					GERelation.DataModel.MonitoringExecution tp = (GERelation.DataModel.MonitoringExecution)relation;
					GEService.DataModel dependum = (GEService.DataModel)GEApp.getDocument().findGoal(tp.getDependumId());
					if (dependum == null) continue;

					// Only depth -1 yields a monitoring_exec clause; other depths write nothing.
					if (tp.getDepth() == -1)
					{
						if (usesCondition(tp))
						{
							try
							{
 								txt += hl.hilight("monitoring_exec") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ", " + hl.variable("S") + ") :- " + tp.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("monitoring_exec") + "( " + hl.variable(variable(findProperDataModel(tp.getDependerId()))) + ", " + hl.variable(variable(findProperDataModel(tp.getDependeeId()))) + ", " + hl.variable(variable(dependum)) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}
				else
				{
					// owns
					if (relation instanceof GERelation.DataModel.Ownership)
					{
						// The rule form uses the two variables A and S; the plain fact names the
						// owner through findProperDataModel and the owned goal directly.
						GERelation.DataModel.Ownership ow = (GERelation.DataModel.Ownership)relation;

						if (usesCondition(ow))
						{
							try
							{
 								txt += hl.hilight("owns") + "( " + hl.variable("A") + ", " + hl.variable("S") + ") :- " + ow.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("owns") + "( " + hl.variable(variable(findProperDataModel(ow.getOwner()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(ow.getOwned()))) + ")." + hl.endl();
							}
							catch (NullPointerException ex)
							{

							}
						}
					}

					// pretends
					if (relation instanceof GERelation.DataModel.Pretend)
					{
						// Unlike the cases above, pretends and provides drop their clause on any
						// exception, not only on NullPointerException.
						GERelation.DataModel.Pretend ow = (GERelation.DataModel.Pretend)relation;

						if (usesCondition(ow))
						{
							try
							{
 								txt += hl.hilight("pretends") + "( " + hl.variable("A") + ", " + hl.variable("S") + ") :- " + ow.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (Exception ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("pretends") + "( " + hl.variable(variable(findProperDataModel(ow.getPretender()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(ow.getPretended()))) + ")." + hl.endl();
							}
							catch (Exception ex)
							{

							}
						}
					}

					// provides
					if (relation instanceof GERelation.DataModel.Provide)
					{
						GERelation.DataModel.Provide ow = (GERelation.DataModel.Provide)relation;

						if (usesCondition(ow))
						{
							try
							{
 								txt += hl.hilight("provides") + "( " + hl.variable("A") + ", " + hl.variable("S") + ") :- " + ow.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
							}
							catch (Exception ex)
							{

							}
						}
						else
						{
							try
							{
 								txt += hl.hilight("provides") + "( " + hl.variable(variable(findProperDataModel(ow.getProvider()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(ow.getProvided()))) + ")." + hl.endl();
							}
							catch (Exception ex)
							{

							}
						}
					}

					// associations
					if (relation instanceof GERelation.DataModel.Association)
					{
						GERelation.DataModel.Association rel = (GERelation.DataModel.Association)relation;
						if (usesCondition(rel))
						{
							try
							{
 								// Association kinds 0 to 4 map to is_part_of, is_a, play, cover
 								// and occupy; any other value writes nothing.
 								switch (rel.getAssoc())
 								{
 									case 0:
 										txt += hl.hilight("is_part_of") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ") :- " + rel.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
 										break;

 									case 1:
 										txt += hl.hilight("is_a") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ") :- " + rel.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
 										break;

 									case 2:
 										txt += hl.hilight("play") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ") :- " + rel.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
   										break;
 									case 3:
 										txt += hl.hilight("cover") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ") :- " + rel.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
   										break;

   									case 4:
 										txt += hl.hilight("occupy") + "( " + hl.variable("A1") + ", " + hl.variable("A2") + ") :- " + rel.getDlProperties().item("condition", true).getString("[null]") + "." + hl.endl();
   										break;

 								}
							}
							catch (NullPointerException ex)
							{

							}
						}
						else
						{
							try
							{
 								switch (rel.getAssoc())
 								{
 									case 0:
 										// Both ends are looked up with findGoal directly, so no
 										// end is replaced by an owner here.
 										txt += hl.hilight("is_part_of") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor1()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor2()))) + ")." + hl.endl();
 										break;

 									case 1:
 										txt += hl.hilight("is_a") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor1()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor2()))) + ")." + hl.endl();
 										break;

 									case 2:
 										txt += hl.hilight("play") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor1()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor2()))) + ")." + hl.endl();
   										break;
 									case 3:
 										txt += hl.hilight("cover") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor1()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor2()))) + ")." + hl.endl();
   										break;

   									case 4:
 										txt += hl.hilight("occupy") + "( " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor1()))) + ", " + hl.variable(variable(GEApp.getDocument().findGoal(rel.getActor2()))) + ")." + hl.endl();
   										break;

 								}
							}
							catch (NullPointerException ex)
							{

							}
						}
					}
				}
			}

		}

        return txt;
    }

	/**
	 * Maps a relation end to the node that names it: an actor, anything that is not a service, or
	 * a service with owner 0 is returned as found, while a service with an owner is replaced by
	 * that owner's data model. A service owned by node 7 yields node 7; an id that is not found
	 * yields null, and the caller's variable() then throws.
	 */
	protected GENode.DefaultDataModel findProperDataModel(int id)
	{
		GENode.DefaultDataModel node = (GENode.DefaultDataModel)GEApp.getDocument().findGoal(id);

		if (node instanceof GEActor.DataModel) return node;
		if (!(node instanceof GEService.DataModel)) return node;
		if (((GEService.DataModel)node).getOwner() == 0) return node;
		return (GENode.DefaultDataModel)GEApp.getDocument().findGoal(((GEService.DataModel)node).getOwner());
	}

    /**
     * Renders a node as indented XML text: two spaces per level, attributes in enumAttributes
     * order, a leaf's trimmed value inline, and CRLF after each closing tag. A leaf <a x="1">
     * holding " v " at level 1 prints as two spaces then <a x="1">v</a>.
     */
    protected String printXmlNode(XmlNode node, int ind)
    {
    	String txt = "";
		txt = indent(ind) + "<" + node.getTag();
		Set attribs = node.enumAttributes();
        Iterator it = attribs.iterator();

        while (it.hasNext())
		{
			String key = (String)it.next();
			txt += " " + key + "=\"" + node.getAttr(key) + "\"";
		}

        txt += ">";
		ArrayList childs = node.getChilds();

		// A node with children gets each child on lines of its own one level deeper, and its
		// closing tag indented to its own level.
		if (childs.size() > 0)
		{
       		txt += "\r\n";
       		for (int c = 0; c < childs.size(); ++c)
       		{
           		txt += printXmlNode((XmlNode)childs.get(c), ind + 1);
       		}

  			txt += indent(ind) + "</" + node.getTag() + ">\r\n";
   		}
   		else
   		{
       		txt += node.getValue().trim();
       		txt += "</" + node.getTag() + ">\r\n";
   		}

   		return txt;
    }

    /**
     * Two spaces per level, so 3 gives six spaces; zero or a negative level gives an empty string.
     */
    protected String indent(int ind)
    {
    	String txt = "";

    	for (int s = 0; s < ind; ++s)
    	{
			txt += "  ";
   		}

   		return txt;
    }

	/**
	 * Binds a command's action() to a toolbar button or menu item; subclasses override action and
	 * either createButton variant to shape the button.
	 */
	class CommandListener implements MouseListener, ActionListener
	{
		/**
		 * The given button passes through createButton(btn), where subclasses set a tooltip or
		 * swap it, and the returned button is the one added and listened to.
		 */
		AbstractButton add(JToolBar tbr, AbstractButton btn)
		{
			btn = createButton(btn);
			tbr.add(btn);
			btn.addMouseListener(this);
			return btn;
		}

		/**
		 * Builds the command's own default button through the createButton that takes no argument.
		 */
		AbstractButton add(JToolBar tbr)
		{
			return add(tbr, createButton());
		}

		/**
		 * Menu items run the command through actionPerformed.
		 */
		JMenuItem add(JMenu menu)
		{
			JMenuItem item = createMenu();
			menu.add(item);
			item.addActionListener(this);
			return item;
		}

		public void mouseClicked(MouseEvent evt)
		{

		}

		public void mouseEntered(MouseEvent evt)
		{

		}

		public void mouseExited(MouseEvent evt)
		{

		}

		public void mousePressed(MouseEvent evt)
		{

		}

		/**
		 * Toolbar buttons run the command from mouseReleased rather than mouseClicked.
		 */
		public void mouseReleased(MouseEvent evt)
		{
			action();
		}

		public void actionPerformed(ActionEvent evt)
		{
			action();
		}

		public AbstractButton createButton()
		{
			return new JButton();
		}

		public AbstractButton createButton(AbstractButton btn)
		{
			return btn;
		}

		/**
		 * Does nothing unless a subclass overrides it.
		 */
		public void action()
		{

		}

		public JMenuItem createMenu()
		{
			return new JMenuItem();
		}
	}

	/**
	 * Runs the current solver and shows its answers through the current filters.
	 */
	class ExecSolver extends CommandListener
	{
		public void action()
		{
  			GEApp.beginWait();
  			// exec returns an empty list on failure, so a failed run empties the Output tab; the
  			// call runs on this thread until exec returns.
  			m_solver.m_output = m_solver.exec();
  			txtOutput.setText(formatOutput(m_solver.getOutput()));
  			txtOutput.setCaretPosition(0);
        	System.err.flush();
  			GEApp.endWait();
		}

		public AbstractButton createButton()
		{
			JButton btn = new JButton(GEApp.loadIcon("start.png"));
			btn.setText("Start");
			btn.setToolTipText("Launch selected solver");
			return btn;
		}
	}

	/**
	 * Switches to DLV: the outgoing solver's panel state is saved into its own options before
	 * m_solver changes, then the DLV lists are loaded from configuration, DLV's saved choices are
	 * reapplied, and its last output is shown. Swapping the first two steps would store the old
	 * panels under DLV.
	 */
	class SelectDLV extends CommandListener
	{
		public void action()
		{
			if (m_solver != null) saveSolverOptions(m_solver.m_options);
			m_solver = m_solverDLV;
			loadSolverOptions(GEApp.getConf().xml().child("DATALOG/DLV"));
			restoreSolverOptions(m_solverDLV.m_options);
			txtOutput.setText(formatOutput(m_solver.getOutput()));
		}

		public AbstractButton createButton()
		{
			JToggleButton btn = new JToggleButton(GEApp.loadIcon("dl.png"));
			btn.setText("DLV");
			btn.setToolTipText("Select DLV");
			btn.addActionListener(this);
			return btn;
		}
	}

	/**
	 * Same switch sequence as SelectDLV, with the DATALOG/CMODELS1 configuration and the Cmodels-1
	 * solver.
	 */
	class SelectCmodels1 extends CommandListener
	{
		public void action()
		{
			if (m_solver != null) saveSolverOptions(m_solver.m_options);
			m_solver = m_solverCmodels1;
			loadSolverOptions(GEApp.getConf().xml().child("DATALOG/CMODELS1"));
			restoreSolverOptions(m_solverCmodels1.m_options);

			txtOutput.setText(formatOutput(m_solver.getOutput()));
		}

		public AbstractButton createButton()
		{
			JToggleButton btn = new JToggleButton(GEApp.loadIcon("dl.png"));
			btn.setText("Cmodels-1");
			btn.setToolTipText("Select Cmodels-1");
			return btn;
		}
	}

	/**
	 * Same switch sequence as SelectDLV, with the DATALOG/CMODELS2 configuration and the Cmodels-2
	 * solver.
	 */
	class SelectCmodels2 extends CommandListener
	{
		public void action()
		{
			if (m_solver != null) saveSolverOptions(m_solver.m_options);
			m_solver = m_solverCmodels2;
			loadSolverOptions(GEApp.getConf().xml().child("DATALOG/CMODELS2"));
			restoreSolverOptions(m_solverCmodels2.m_options);

			txtOutput.setText(formatOutput(m_solver.getOutput()));
		}

		public AbstractButton createButton()
		{
			JToggleButton btn = new JToggleButton(GEApp.loadIcon("dl.png"));
			btn.setText("Cmodels-2");
			btn.setToolTipText("Select Cmodels-2");
			return btn;
		}
	}

	/**
	 * Same switch sequence as SelectDLV, with the DATALOG/SMODELS configuration and the Smodels
	 * solver.
	 */
	class SelectSmodels extends CommandListener
	{
		public void action()
		{
			if (m_solver != null) saveSolverOptions(m_solver.m_options);
			m_solver = m_solverSmodels;
			loadSolverOptions(GEApp.getConf().xml().child("DATALOG/SMODELS"));
			restoreSolverOptions(m_solverSmodels.m_options);

			txtOutput.setText(formatOutput(m_solver.getOutput()));
		}

		public AbstractButton createButton()
		{
			JToggleButton btn = new JToggleButton(GEApp.loadIcon("dl.png"));
			btn.setText("Smodels");
			btn.setToolTipText("Select Smodels");
			return btn;
		}
	}

	/**
	 * Same switch sequence as SelectDLV, with the DATALOG/ASSAT configuration and the ASSAT
	 * solver.
	 */
	class SelectAssat extends CommandListener
	{
		public void action()
		{
			if (m_solver != null) saveSolverOptions(m_solver.m_options);
			m_solver = m_solverASSAT;
			loadSolverOptions(GEApp.getConf().xml().child("DATALOG/ASSAT"));
			restoreSolverOptions(m_solverASSAT.m_options);
			txtOutput.setText(formatOutput(m_solver.getOutput()));
		}

		public AbstractButton createButton()
		{
			JToggleButton btn = new JToggleButton(GEApp.loadIcon("dl.png"));
			btn.setText("ASSAT");
			btn.setToolTipText("Select ASSAT");
			return btn;
		}
	}

	/**
	 * Keeps state for each solver across switches: m_options holds the panel choices written by
	 * saveSolverOptions, and m_output the atoms of the last run.
	 */
	abstract class Solver
	{
	    XmlNode m_options = new XmlNode();
	    ArrayList m_output = new ArrayList();

		public Solver()
		{

		}

		/**
		 * Runs the solver on the current program and returns the parsed atoms, or an empty list on
		 * failure.
		 */
		public abstract ArrayList exec();

		public ArrayList getOutput()
		{
			return m_output;
		}
	}

	class SolverASSAT extends Solver
	{
		SolverASSAT()
		{

		}

        /**
         * Writes the program without markup to the input file, writes a script that changes into
         * the executable's folder and pipes lparse (axioms, extra files, input) into the
         * executable, runs it, and reads the answer back from the output file.
         */
        public ArrayList exec()
        {
   			try
   			{
				File dl_input = createAbsoluteFile(GEApp.getConf().shortcuts.datalogInput());
				File dl_output = createAbsoluteFile(GEApp.getConf().shortcuts.datalogOutput());
        		File dldir = createAbsoluteFile(GEApp.getConf().shortcuts.datalogBaseDir());
        		File dl = createAbsoluteFile(GEApp.getConf().shortcuts.assatExecutable());
        		File axioms = createAbsoluteFile(GEApp.getConf().shortcuts.assatAxioms());
        		File script = createAbsoluteFile(dldir + "/" + GEApp.getConf().shortcuts.scriptName());
        		File lparse = createAbsoluteFile(GEApp.getConf().shortcuts.assatLparse());
        		String str_output = "";

				// Old output, input and script are deleted first, so a run that writes no output
				// ends in FileNotFoundException instead of re-reading an earlier answer.
				safeDeleteFile(dl_output.getPath());
				safeDeleteFile(dl_input.getPath());
        		safeDeleteFile(script.getPath());
        		write(rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight()), dl_input.getPath());
 				String extra_files = printExtraFiles();

				// <lparse> <axioms> <extra files> <input> | <executable> > <output>
				String cmdline;

				// The script first changes into the executable's folder, so the solver runs with
				// that folder as working directory.
				cmdline = "cd " + quote(dl.getParent()) + System.getProperty("line.separator");
            	cmdline += quote(lparse) + " " + quote(axioms) + " " + extra_files + " " + quote(dl_input) + " | " + quote(dl) + " > " + quote(dl_output);
   				write(cmdline, script.getPath());

            	System.out.println("Command-line: " + cmdline);
            	// On Unix the script needs the execute bit before it can be run directly.
            	if (GEApp.getConf().isUnix()) GEApp.exe(new String[] { "chmod", "ugo+x", script.getPath() }, true);
            	GEApp.exe(new String[] { script.getPath() }, true);
            	System.out.println("Ok");

            	RandomAccessFile file = new RandomAccessFile(dl_output, "r");
            	String line = file.readLine();
   				// Set when the marker line is seen, so the next line is taken as the model.
   				boolean b = false;

				// the model is on the line following "Stable model: "
            	while (line != null)
            	{
            		if (b)
               	 	{
               	 		b = false;
               	 		str_output = line;
               	 		break;
               	 	}
               	 	// The marker must match exactly, trailing space included; only the first model
               	 	// after it is kept because of the break.
               	 	if (line.compareTo("Stable model: ") == 0) b = true;
               	 	line = file.readLine();
               	}

            	file.close();
            	// If no marker was found the string stays empty and decode returns an empty list.
            	m_output = decode(str_output);
            	return m_output;
   			}
   			catch (FileNotFoundException ex)
   			{
				GEApp.alert(ex.getMessage());
   			}
   			catch (Exception ex)
   			{
   				ex.printStackTrace();
				GEApp.alert(ex.getMessage());
   			}

   			// Reached only after an exception; ExecSolver stores this empty list as the solver's
   			// output.
   			return new ArrayList();
		}

        /**
         * Splits an answer string into atoms: braces become spaces, the string is split on single
         * spaces, empty tokens are skipped and one trailing comma is cut. "{owns(a,s),
         * monitor(b)}" gives owns(a,s) and monitor(b). A token without '(' makes OutputItem throw,
         * which exec reports as an alert.
         */
        ArrayList decode(String output)
		{
    		ArrayList list = new ArrayList();

    		output = output.replace('{', ' ');
    		output = output.replace('}', ' ');
        	String tokens[] = output.split(" ");

        	for (int i = 0; i < tokens.length; ++i)
        	{
				if (tokens[i].trim().length() > 0)
				{
        			if (tokens[i].endsWith(",")) tokens[i] = tokens[i].subSequence(0, tokens[i].length() - 1).toString();
					list.add(new OutputItem(tokens[i]));
        		}
        	}

        	return list;
    	}
	}

	class SolverSmodels extends Solver
	{
		SolverSmodels()
		{

		}

        /**
         * Runs the same steps as the ASSAT solver with the Smodels lparse, axioms and executable;
         * the answer is the text after "Stable Model: " plus the following lines up to a line that
         * trims to "True".
         */
        public ArrayList exec()
        {
   			try
   			{
				File dl_input = createAbsoluteFile(GEApp.getConf().shortcuts.datalogInput());
				File dl_output = createAbsoluteFile(GEApp.getConf().shortcuts.datalogOutput());
        		File dldir = createAbsoluteFile(GEApp.getConf().shortcuts.datalogBaseDir());
        		File dl = createAbsoluteFile(GEApp.getConf().shortcuts.smodelsExecutable());
        		File axioms = createAbsoluteFile(GEApp.getConf().shortcuts.smodelsAxioms());
        		File script = createAbsoluteFile(dldir + "/" + GEApp.getConf().shortcuts.scriptName());
        		File lparse = createAbsoluteFile(GEApp.getConf().shortcuts.smodelsLparse());
        		String str_output = "";

				safeDeleteFile(dl_output.getPath());
				safeDeleteFile(dl_input.getPath());
        		safeDeleteFile(script.getPath());
        		write(rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight()), dl_input.getPath());
 				String extra_files = printExtraFiles();

				// <lparse> <axioms> <extra files> <input> | <executable> > <output>
				String cmdline;

				cmdline = "cd " + quote(dl.getParent()) + System.getProperty("line.separator");
            	cmdline += quote(lparse) + " " + quote(axioms) + " " + extra_files + " " + quote(dl_input) + " | " + quote(dl) + " > " + quote(dl_output);
   				write(cmdline, script.getPath());

            	System.out.println("Command-line: " + cmdline);
            	if (GEApp.getConf().isUnix()) GEApp.exe(new String[] { "chmod", "ugo+x", script.getPath() }, true);
            	GEApp.exe(new String[] { script.getPath() }, true);
            	System.out.println("Ok");

            	RandomAccessFile file = new RandomAccessFile(dl_output, "r");
            	String line = file.readLine();
   				boolean valid_output = false;

            	while (line != null)
            	{
            		// Checked before appending, so the True line itself is never added.
            		if (line.trim().compareTo("True") == 0) valid_output = false;
            		if (valid_output) str_output += line;
            		// The marker line's remainder is added here and collection turns on only
            		// afterwards, so this line is not appended twice.
            		if (line.startsWith("Stable Model: "))
            		{
            			str_output += line.replaceFirst("Stable Model: ", "");
            			valid_output = true;
            		}
               	 	line = file.readLine();
               	}

            	file.close();
            	m_output = decode(str_output);
            	return m_output;
   			}
   			catch (FileNotFoundException ex)
   			{
				GEApp.alert(ex.getMessage());
   			}
   			catch (Exception ex)
   			{
   				ex.printStackTrace();
				GEApp.alert(ex.getMessage());
   			}

   			return new ArrayList();
		}

        ArrayList decode(String output)
		{
    		ArrayList list = new ArrayList();

    		output = output.replace('{', ' ');
    		output = output.replace('}', ' ');
        	String tokens[] = output.split(" ");

        	for (int i = 0; i < tokens.length; ++i)
        	{
				if (tokens[i].trim().length() > 0)
				{
        			if (tokens[i].endsWith(",")) tokens[i] = tokens[i].subSequence(0, tokens[i].length() - 1).toString();
					list.add(new OutputItem(tokens[i]));
        		}
        	}

        	return list;
    	}
	}

	class SolverCmodels2 extends Solver
	{

		SolverCmodels2()
		{

		}

        /**
         * Runs the same pipeline as the other lparse-based solvers with the Cmodels-2 settings;
         * each line starting with " Answer set: " contributes its remainder.
         */
        public ArrayList exec()
        {
   			try
   			{
				File dl_input = createAbsoluteFile(GEApp.getConf().shortcuts.datalogInput());
				File dl_output = createAbsoluteFile(GEApp.getConf().shortcuts.datalogOutput());
        		File dldir = createAbsoluteFile(GEApp.getConf().shortcuts.datalogBaseDir());
        		File dl = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels2Executable());
        		File axioms = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels2Axioms());
        		File script = createAbsoluteFile(dldir + "/" + GEApp.getConf().shortcuts.scriptName());
        		File lparse = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels2Lparse());
        		String str_output = "";

				safeDeleteFile(dl_output.getPath());
				safeDeleteFile(dl_input.getPath());
        		safeDeleteFile(script.getPath());
        		write(rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight()), dl_input.getPath());
 				String extra_files = printExtraFiles();

				// <lparse> <axioms> <extra files> <input> | <executable> > <output>
				String cmdline;

   				cmdline = quote(lparse) + " " + quote(axioms) + " " + extra_files + " " + quote(dl_input) + " | " + quote(dl) + " > " + quote(dl_output);
   				// The cd line is put in front after the pipeline is built, joined with "\n" on
   				// every platform.
   				cmdline = "cd " + quote(dl.getParent()) + "\n" + cmdline;
   				write(cmdline, script.getPath());

            	System.out.println("Command-line: " + cmdline);
            	if (GEApp.getConf().isUnix()) GEApp.exe(new String[] { "chmod", "ugo+x", script.getPath() }, true);
            	GEApp.exe(new String[] { script.getPath() }, true);
            	System.out.println("Ok");

            	RandomAccessFile file = new RandomAccessFile(dl_output, "r");
            	String line = file.readLine();

            	while (line != null)
            	{
            		// Every answer-set line is appended, so several answer sets are concatenated
            		// into one string for decode.
            		if (line.startsWith(" Answer set: "))
               	 	{
               	 		str_output += line.replaceFirst(" Answer set: ", "");
               	 	}

               	 	line = file.readLine();
               	}

            	file.close();
            	m_output = decode(str_output);
            	return m_output;
   			}
   			catch (FileNotFoundException ex)
   			{
				GEApp.alert(ex.getMessage());
   			}
   			catch (Exception ex)
   			{
   				ex.printStackTrace();
				GEApp.alert(ex.getMessage());
   			}

   			return new ArrayList();
		}

        ArrayList decode(String output)
		{
    		ArrayList list = new ArrayList();

    		output = output.replace('{', ' ');
    		output = output.replace('}', ' ');
        	String tokens[] = output.split(" ");

        	for (int i = 0; i < tokens.length; ++i)
        	{
				if (tokens[i].trim().length() > 0)
				{
        			if (tokens[i].endsWith(",")) tokens[i] = tokens[i].subSequence(0, tokens[i].length() - 1).toString();
					list.add(new OutputItem(tokens[i]));
        		}
        	}

        	return list;
    	}
	}

	class SolverCmodels1 extends Solver
	{

		SolverCmodels1()
		{

		}

        /**
         * Runs the same pipeline and parsing as the Cmodels-2 solver, with the Cmodels-1
         * executable, axioms and lparse.
         */
        public ArrayList exec()
        {
   			try
   			{
				File dl_input = createAbsoluteFile(GEApp.getConf().shortcuts.datalogInput());
				File dl_output = createAbsoluteFile(GEApp.getConf().shortcuts.datalogOutput());
        		File dldir = createAbsoluteFile(GEApp.getConf().shortcuts.datalogBaseDir());
        		File dl = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels1Executable());
        		File axioms = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels1Axioms());
        		File script = createAbsoluteFile(dldir + "/" + GEApp.getConf().shortcuts.scriptName());
        		File lparse = createAbsoluteFile(GEApp.getConf().shortcuts.cmodels1Lparse());
        		String str_output = "";

				safeDeleteFile(dl_output.getPath());
				safeDeleteFile(dl_input.getPath());
        		safeDeleteFile(script.getPath());
        		write(rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight()), dl_input.getPath());
 				String extra_files = printExtraFiles();

				// <lparse> <axioms> <extra files> <input> | <executable> > <output>
				String cmdline;

   				cmdline = quote(lparse) + " " + quote(axioms) + " " + extra_files + " " + quote(dl_input) + " | " + quote(dl) + " > " + quote(dl_output);
   				cmdline = "cd " + quote(dl.getParent()) + "\n" + cmdline;
   				write(cmdline, script.getPath());

            	System.out.println("Command-line: " + cmdline);
            	if (GEApp.getConf().isUnix()) GEApp.exe(new String[] { "chmod", "ugo+x", script.getPath() }, true);
            	GEApp.exe(new String[] { script.getPath() }, true);
            	System.out.println("Ok");

            	RandomAccessFile file = new RandomAccessFile(dl_output, "r");
            	String line = file.readLine();

            	while (line != null)
            	{
            		if (line.startsWith(" Answer set: "))
               	 	{
               	 		str_output += line.replaceFirst(" Answer set: ", "");
               	 	}

               	 	line = file.readLine();
               	}

            	file.close();
            	m_output = decode(str_output);
            	return m_output;
   			}
   			catch (FileNotFoundException ex)
   			{
				GEApp.alert(ex.getMessage());
   			}
   			catch (Exception ex)
   			{
   				ex.printStackTrace();
				GEApp.alert(ex.getMessage());
   			}

   			return new ArrayList();
		}

        ArrayList decode(String output)
		{
    		ArrayList list = new ArrayList();

    		output = output.replace('{', ' ');
    		output = output.replace('}', ' ');
        	String tokens[] = output.split(" ");

        	for (int i = 0; i < tokens.length; ++i)
        	{
				// tokens may end with ',' so remove it
				if (tokens[i].trim().length() > 0)
				{
        			if (tokens[i].endsWith(",")) tokens[i] = tokens[i].subSequence(0, tokens[i].length() - 1).toString();
					list.add(new OutputItem(tokens[i]));
        		}
        	}

        	return list;
    	}
	}

	class SolverDLV extends Solver
	{
		SolverDLV()
		{

		}

        /**
         * Calls DLV directly with -silent and no lparse stage, then appends every line of its
         * output file for decode.
         */
        public ArrayList exec()
        {
   			try
   			{
				File dl_input = createAbsoluteFile(GEApp.getConf().shortcuts.datalogInput());
				File dl_output = createAbsoluteFile(GEApp.getConf().shortcuts.datalogOutput());
        		File dldir = createAbsoluteFile(GEApp.getConf().shortcuts.datalogBaseDir());
        		File dl = createAbsoluteFile(GEApp.getConf().shortcuts.dlvExecutable());
        		File axioms = createAbsoluteFile(GEApp.getConf().shortcuts.dlvAxioms());
        		File script = createAbsoluteFile(dldir + "/" + GEApp.getConf().shortcuts.scriptName());
        		String str_output = "";

				safeDeleteFile(dl_output.getPath());
				safeDeleteFile(dl_input.getPath());
        		safeDeleteFile(script.getPath());
        		write(rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight()), dl_input.getPath());
 				String extra_files = printExtraFiles();

				// <executable> -silent <axioms> <extra files> <input> > <output>
				String cmdline;

				cmdline = "cd " + quote(dl.getParent()) + System.getProperty("line.separator");
            	cmdline += quote(dl) + " -silent " + quote(axioms) + " " + extra_files + " " + quote(dl_input) + " > " + quote(dl_output);
   				write(cmdline, script.getPath());

            	System.out.println("Command-line: ");
            	System.out.println(cmdline);
            	if (GEApp.getConf().isUnix()) GEApp.exe(new String[] { "chmod", "ugo+x", script.getPath() }, true);
            	GEApp.exe(new String[] { script.getPath() }, true);
            	System.out.println("Done");

            	RandomAccessFile file = new RandomAccessFile(dl_output, "r");
            	String line = file.readLine();

            	while (line != null)
            	{
            		// Lines are joined with no separator between them.
            		str_output += line;
               	 	line = file.readLine();
               	}

            	file.close();
            	m_output = decode(str_output);
            	return m_output;
   			}
   			catch (FileNotFoundException ex)
   			{
				GEApp.alert(ex.getMessage());
   			}
   			catch (Exception ex)
   			{
   				ex.printStackTrace();
				GEApp.alert(ex.getMessage());
   			}

   			return new ArrayList();
		}

        ArrayList decode(String output)
		{
    		ArrayList list = new ArrayList();

    		output = output.replace('{', ' ');
    		output = output.replace('}', ' ');
        	String tokens[] = output.split(" ");

        	for (int i = 0; i < tokens.length; ++i)
        	{
       			if (tokens[i].trim().length() > 0)
				{
        			// tokens may end with ',' so remove it
        			if (tokens[i].endsWith(",")) tokens[i] = tokens[i].subSequence(0, tokens[i].length() - 1).toString();
					list.add(new OutputItem(tokens[i]));
				}
        	}

        	return list;
    	}
	}

	/**
	 * Saves the Output tab's text to a chosen file; getText on an HTML pane returns its HTML
	 * markup, so the file holds the formatted, filtered view rather than raw atoms.
	 */
	class ExportDlOutput extends CommandListener
	{
		public void action()
		{
 			String t = GEApp.getDocument().getFile().getName();

        	JFileChooser fc = new JFileChooser();
        	fc.setFileFilter(new GEFileFilter());
        	fc.setDialogTitle("Export output as...");
        	fc.setCurrentDirectory(GEApp.location);
        	int returnVal = fc.showSaveDialog(GEApp.getFrame());

        	if (returnVal == JFileChooser.APPROVE_OPTION)
        	{
            	try
            	{
                	// An IOException while resolving the chosen path ends the command with nothing
                	// saved and no message.
                	t = fc.getSelectedFile().getCanonicalPath();
                	if (new File(t).exists())
                	{

                	}

                	saveAs(t);
            	}

            	catch (IOException e)
            	{

            	}
        	}
   		}

    	public void saveAs(String filename)
   		{
       		GEApp.getFrame().setCursor(Cursor.WAIT_CURSOR);
       		XmlNode xml = GEApp.getDocument().getXml();
       		String text = txtOutput.getText();

       		try
       		{
  	      		PrintWriter out = new PrintWriter(new FileOutputStream(new File(filename)));
           		out.write(text);
           		out.close();
       		}
       		catch (Exception ex)
       		{
       			ex.printStackTrace();
       			GEApp.alert(ex.getMessage());
       		}

	   		GEApp.getFrame().setCursor(Cursor.DEFAULT_CURSOR);
   		}

   		public AbstractButton createButton(AbstractButton btn)
   		{
   			btn.setToolTipText("Export Datalog output");
   			return btn;
   		}
	}

	/**
	 * Exports the plain program, without markup, to a .dl file the user picks; the text matches
	 * what the solvers get as input.
	 */
	class ExportDlSource extends CommandListener
	{
		public void action()
		{
 			String t = GEApp.getDocument().getFile().getName();

        	JFileChooser fc = new JFileChooser();
        	fc.setFileFilter(new GEFileFilter(".dl", "Datalog files (*.dl)"));
        	fc.setDialogTitle("Export as...");
        	fc.setCurrentDirectory(GEApp.getDirectory());
        	int returnVal = fc.showSaveDialog(GEApp.getFrame());

        	if (returnVal == JFileChooser.APPROVE_OPTION)
        	{
            	try
            	{
                	t = fc.getSelectedFile().getCanonicalPath();

                	// The check is case-sensitive, so "model" becomes "model.dl" while "model.DL"
                	// becomes "model.DL.dl".
                	if (!t.endsWith(".dl"))
                	{
                   		t += ".dl";
                	}
                	if (new File(t).exists())
                	{

                	}

                	saveAs(t);
            	}

            	catch (IOException e)
            	{
					e.printStackTrace();
            	}
        	}
   		}

    	public void saveAs(String filename)
   		{
       		GEApp.getFrame().setCursor(Cursor.WAIT_CURSOR);
       		// Regenerated at save time rather than copied from the Source tab, so it carries no
       		// HTML.
       		String text = rebuildFormattedText(GEApp.getDocument().getXml(), new NoHilight());

       		try
       		{
  	      		PrintWriter out = new PrintWriter(new FileOutputStream(new File(filename)));
           		out.write(text);
           		out.close();
       		}
       		catch (Exception ex)
       		{
       			ex.printStackTrace();
       			GEApp.alert(ex.getMessage());
       		}

	   		GEApp.getFrame().setCursor(Cursor.DEFAULT_CURSOR);
   		}

   		public AbstractButton createButton(AbstractButton btn)
   		{
   			btn.setToolTipText("Export Datalog source");
   			return btn;
   		}
	}

	/**
	 * Gives a command a "Start DLV" button; subclasses supply action and decode.
	 */
	abstract class ExecDl extends CommandListener
	{
		abstract String decode(String text);

		public AbstractButton createButton()
		{
			JButton btn = new JButton(GEApp.loadIcon("start.png"));
			btn.setText("Start DLV");
			btn.setToolTipText("Launch DLV");
			return btn;
		}
	}

	/**
	 * Highlights the Source tab: known predicate names and every and_decompositionN name are made
	 * bold, lines end with <br>, and names pass through Formatter so that, with ids on, idN shows
	 * as the node caption.
	 */
	class HilightHtml implements Highlighter
	{
		/**
		 * Used as a keyword set; only the keys matter and every value is null.
		 */
		TreeMap m_keywords = new TreeMap();
		Formatter format = new Formatter();

		public HilightHtml()
		{
		   	// Keywords for axioms
			m_keywords.put("position", null);
			m_keywords.put("role", null);
			m_keywords.put("agent", null);
			m_keywords.put("actor", null);
			m_keywords.put("resource", null);
			m_keywords.put("task", null);
			m_keywords.put("softgoal", null);
			m_keywords.put("goal", null);

			m_keywords.put("depends", null);

			m_keywords.put("full_del_exec", null);
			m_keywords.put("full_del_perm", null);
			m_keywords.put("full_trust_exec", null);
			m_keywords.put("full_trust_perm", null);
			m_keywords.put("full_distrust_exec", null);
			m_keywords.put("full_distrust_perm", null);
			m_keywords.put("trust_exec", null);
			m_keywords.put("trust_perm", null);
			m_keywords.put("distrust_exec", null);
			m_keywords.put("distrust_perm", null);
			m_keywords.put("del_perm", null);
			m_keywords.put("del_exec", null);

			m_keywords.put("trust_mon", null);
			m_keywords.put("full_trust_mon", null);

			m_keywords.put("monitoring_perm", null);
			m_keywords.put("monitoring_exec", null);

			m_keywords.put("owns", null);
			m_keywords.put("pretends", null);
			m_keywords.put("provides", null);

			m_keywords.put("is_part_of", null);
			m_keywords.put("is_a", null);
			m_keywords.put("play", null);
			m_keywords.put("cover", null);
			m_keywords.put("occupy", null);

			m_keywords.put("or_subgoal", null);

			m_keywords.put("monitor", null);

			m_keywords.put("id", null);
   		}

   		/**
   		 * "owns" gives "<b>owns</b>", while a name that is not a key comes back unchanged.
   		 */
   		public String hilight(String word)
   		{
   			if (word.startsWith("and_decomposition")) return "<b>" + word + "</b>";
			if (!m_keywords.containsKey(word)) return word;
			return "<b>" + word + "</b>";
   		}

		public String endl()
   		{
   			return "<br>";
   		}

		public String indent()
		{
   			return "&nbsp;&nbsp;&nbsp;&nbsp;";
   		}

		public String variable(String var)
		{
			return format.formatParameter(var);
		}
	}

	/**
	 * Holds one atom of a solver answer: its predicate name and argument strings.
	 */
	class OutputItem
	{
		public String name = "";
		public ArrayList parameters = new ArrayList();

		/**
		 * Arguments are split on commas and kept untrimmed.
		 */
		public OutputItem(String itemName, String argList)
		{
			name = itemName;

			String tokens[] = argList.split(",");

			for (int i = 0; i < tokens.length; ++i)
			{
				parameters.add(tokens[i]);
			}
		}

		/**
		 * Parses "name(args)": every '(' becomes '!', the second part loses its last character,
		 * taken to be ')', and is split on commas with each argument trimmed. "owns(a, s)" gives
		 * name owns and arguments a and s; a spec without '(' throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public OutputItem(String spec)
		{
			spec = spec.replace('(', '!');
			String parts[] = spec.split("!");
			parts[1] = parts[1].subSequence(0, parts[1].length() - 1).toString();
			name = parts[0];

			String args[] = parts[1].split(",");

			for (int i = 0; i < args.length; ++i)
			{
				parameters.add(args[i].trim());
			}
		}

		/**
		 * Joins the arguments with ", ", so [a, s] gives "a, s".
		 */
		String getParameters()
		{
			String txt = "";
			String sep = "";

			for (int i = 0; i < parameters.size(); ++i)
			{
				txt += sep + (String)parameters.get(i);
				sep = ", ";
			}

			return txt;
		}

		ArrayList getParameterList()
		{
			return parameters;
		}
	}

	/**
	 * Turns generated names back into readable text for display.
	 */
	class Formatter
	{
		/**
		 * Read once when the Formatter is made; formatOutput and every HilightHtml make a fresh
		 * one, so a changed setting applies from the next rebuild or redraw.
		 */
		boolean use_ids = GEApp.getConf().shortcuts.datalogUseIds().getBoolean(false);

		/**
		 * With ids on, a parameter "id42" becomes the caption of node 42 when that node is a
		 * GENode.DefaultDataModel; anything else, such as "idle", "id" alone or a number with no
		 * such node, is returned as given because the parse fails or the lookup finds no such
		 * node.
		 */
		String formatParameter(String param)
		{
			String var = param;

			if (use_ids && param.startsWith("id"))
			{
				int id = 0;

				try
				{
					id = Integer.valueOf(param.substring(2));
					GEDataModel dm = GEApp.getDocument().findGoal(id);

					if (dm != null && dm instanceof GENode.DefaultDataModel)
					{
						var = dm.getCaption();
					}
				}
				catch (Exception ex)
				{

				}
			}

			return var;
		}

		/**
		 * Joins the formatted arguments with a bold comma and a space, so a and s give "a<b>,</b>
		 * s".
		 */
		String formatParameters(ArrayList parameters)
		{
			String txt = "";
			String sep = "";

			for (int i = 0; i < parameters.size(); ++i)
			{
				txt += sep + formatParameter((String)parameters.get(i));
				sep = "<b>,</b> ";
			}

			return txt;
		}
	}

}
