/*
 * Shows model names as a scrollable list of checkboxes and maps the selected ones back to the
 * files they came from. The loaders read model-to-file pairs into a sorted map, add one checkbox
 * per model with the file path as tooltip, and record each pair in m_map. getFiles later resolves
 * the selected checkbox texts through m_map, so the list and the map must be filled and cleared
 * together.
 */
package fentemex;

import java.awt.BorderLayout;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ModelsPanel extends JPanel {
  CheckBoxList m_list = new CheckBoxList();
  /**
   * Model name to ModelFileInfo, keyed by the same string that labels the checkbox, which is what
   * getFiles looks up.
   */
  Map          m_map = new TreeMap();

  class ModelFileInfo {
    String model = "";
    String filename = "";
  }

  public void clear() { m_list.clear(); m_map.clear(); }
  ArrayList getEntries() { return m_list.getItems(); }
  void select( String item, boolean b ) { m_list.getComponent( item ).setSelected( b ); }
  JCheckBox getComponent( String item ) { return m_list.getComponent( item ); }
  
  public ModelsPanel() {
    this.initListPanel( this );
  }

  void initListPanel( JComponent lp ) {
    lp.setLayout( new BorderLayout() );
    JScrollPane scr = new JScrollPane();
    scr.setBorder( null );
    scr.getViewport().add( m_list );
    lp.add( scr, BorderLayout.CENTER );
  }
  
  public void selectAll() {
    m_list.selectAll();
  }
  
  /**
   * The map is a TreeMap, so the checkboxes appear sorted by model name.
   */
  void load( XmlNode xml ) {
    // Sammle Infos in Map modfiles
    Map modfiles = getList( xml );
    Set keys = modfiles.keySet();
    Iterator it = keys.iterator();
    while ( it.hasNext() ) {
      String key = (String)it.next();
      ModelFileInfo fi = (ModelFileInfo)modfiles.get( key );
      m_list.add( key ).setToolTipText( fi.filename );
      m_map.put( fi.model, fi );
    }

  }
  
  /**
   * Each PROPERTY-FILE child gives a comma-separated PROPERTIES list, all mapped to that child's
   * FILE path. Only the whole list is trimmed, so "a, b" yields "a" and " b". Any exception drops
   * what was read and returns an empty map.
   */
  Map getList2( XmlNode xml ) {
    Map map = new TreeMap();
    try {
      int n = xml.getChildCount( "PROPERTY-FILE" );
      for ( int i = 0; i < n; ++i ) {
        String[] models = xml.child( "PROPERTY-FILE:" + i + "/PROPERTIES" ).getValue( "" ).trim().split( "," );
        for ( int m = 0; m < models.length; ++m ) {
          ModelFileInfo fi = new ModelFileInfo();
          fi.filename = GEApp.createAbsoluteFile( xml.child( "PROPERTY-FILE:" + i + "/FILE" ).getValue( "" ) ).getPath();
          fi.model = models[ m ];
          map.put( fi.model, fi );
        }
      }
      return map;
      
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    return new TreeMap();
  }
  
  Map getList( XmlNode xml ) {
    Map map = new TreeMap();
    // The node's own value names an ini-style file, and a missing file gives an empty map.
    File prop_file = GEApp.createAbsoluteFile( xml.getValue( ":" ) );
    if ( ! prop_file.exists() ) return map;

    DuplicateMap entries = GE.parseIniFile( prop_file );
    Set keys = entries.keySet();
    Iterator it = keys.iterator();
    while ( it.hasNext() ) {
      String key = (String)it.next();
      // A key may hold several values, and each one overwrites the entry for that model, so the
      // last index wins.
      for ( int i = 0; i< entries.count( key ); i++ ) {
        ModelFileInfo fi = new ModelFileInfo();
        fi.filename = GEApp.createAbsoluteFile( entries.get( key, i ).toString() ).getPath();
        fi.model = key;
        map.put( fi.model, fi );
      }
    }
    return map;
  }

  /**
   * Works like load but reads the text format of getList(String) into the given list, while still
   * recording into this panel's m_map.
   */
  void fillList( CheckBoxList list, String filename ) {
    // Sammle Infos in TreeMap modfiles
    Map modfiles = getList( filename );
      Set keys = modfiles.keySet();
      Iterator it = keys.iterator();
      while ( it.hasNext() ) {
        String key = (String)it.next();
        ModelFileInfo fi = (ModelFileInfo)modfiles.get( key );
        list.add( key ).setToolTipText( fi.filename );
        m_map.put( fi.model, fi );
      }

  }
  
  /**
   * Each line reads "file=model1,model2"; a line without "=", a blank one too, is skipped.
   */
  Map getList( String filename ) {
    Map map = new TreeMap();
    try {
      RandomAccessFile file = new RandomAccessFile( filename, "r" );
      String line = "";
      int cc = 0;
      for ( line = file.readLine(); line != null; line = file.readLine() ) {
        // "a=b=c" splits into three parts, so only "b" is used. Model names are not trimmed, and a
        // repeated model keeps the file from the later line.
        String[] parts = line.split( "=" );
        if ( parts.length < 2 ) continue;
        String srcfile = parts[ 0 ].trim();
        String [] models = parts[ 1 ].split( "," );
        for ( int i = 0; i < models.length; i++ ) {
          ModelFileInfo fi = new ModelFileInfo();
          fi.filename = GEApp.createAbsoluteFile( srcfile ).getPath();
          fi.model = models[ i ];
          map.put( fi.model, fi );
        }
      }
      file.close();
    } catch ( Exception e ) {
      return new TreeMap();
    }
    return map;
  }
  
  
  /**
   * Collects the distinct files of the selected models in selection order. Models A and B from
   * x.ini plus C from y.ini give x.ini and y.ini once each.
   */
  ArrayList getFiles() {
    ArrayList items = m_list.getSelectedItems();
    ArrayList files = new ArrayList();
    for ( int i = 0; i < items.size(); i++ ) {
      ModelFileInfo fi = (ModelFileInfo)m_map.get( (String)items.get( i ) );
      if ( ! files.contains( fi.filename ) )
        files.add( fi.filename );
    }
    return files;
  }
  
}
