/*
 * Holds a tree of named values, where each Property has a value object, named attributes and named
 * children, both kept in sorted maps, and reads as a CharSequence over its value's text. Missed
 * lookups return shared sentinels whose exists() is false, except item(key), which returns null.
 * The typed getters parse the value text and fall back to the caller's default. foreach and dump
 * visit a node before its children, with children taken in key order.
 */
package fentemex;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Property implements CharSequence {
  
  static class Attribute implements CharSequence {
    protected String m_name = "";
    protected String m_value = "";
    /**
     * Shared by every failed attribute lookup, with an empty name and value.
     */
    static Attribute s_noSuchAttribute = new NoSuchAttribute();

    public Attribute() { }
    public Attribute( String name, String value ) { m_name = name; m_value = value; }
    public String  toString() { return m_value.toString(); }
    public int     length() { return m_value.length(); }
    public char    charAt( int index ) { return m_value.charAt( index ); }
    public CharSequence subSequence( int start, int end ) { return m_value.subSequence( start, end ); }
    public String  getName() { return m_name; }
    public void    setName( String s ) { m_name = s; }
    public boolean exists() { return true; }
    
    static class NoSuchAttribute extends Attribute {
      public boolean exists() { return false; }
    }
  }
  
  protected String m_name = "";
  protected Object m_value = "";
  protected TreeMap  m_attributes = new TreeMap();
  protected Map  m_items = new TreeMap();
  private static Property s_notFound = new NotFound();


  public Property() { }
  public Property( String name ) { m_name = name; }
  public Property( String name, String value ) { m_name = name; m_value = value; }
  public Property( String name, Object value ) { m_name = name; m_value = value; }
  
  public String  toString() { return m_value.toString(); }
  public int     length() { return m_value.toString().length(); }
  public char    charAt( int index ) { return m_value.toString().charAt( index ); }
  public CharSequence subSequence( int start, int end ) { return m_value.toString().subSequence( start, end ); }
  
  public Set            attributes() { return m_attributes.keySet(); }
  /**
   * Never null, so test exists() to tell a missing key apart.
   */
  public Attribute      attribute( String key ) { 
    Attribute attr = (Attribute)m_attributes.get( key );
    if ( attr != null ) return attr;
    return Attribute.s_noSuchAttribute;
  }
  /**
   * Keyed by name, so a same-named attribute is replaced.
   */
  public void           add( Attribute attr ) { m_attributes.put( attr.getName(), attr ); }
  
  public Set            items() { return m_items.keySet(); }
  public int            size() { return m_items.size(); }
  /**
   * With create false, a miss yields the shared NotFound. Its add returns itself without storing,
   * so chained calls stay on the sentinel.
   */
  public Property       item( String key, boolean create ) {
    Property item = (Property)m_items.get( key );
    if ( item != null ) return item;
    if ( create )
      return add( new Property( key ) );
    else
      return s_notFound;
  }
  public Property       item( String key ) {
    Property item = (Property)m_items.get( key );
    if ( item != null ) return item;
    return null;
  }
  /**
   * Reads child key, then that child's child named by decimal n, so item("row", 2) reads row then
   * "2". key must exist, since item(key) yields null on a miss.
   */
  public Property       item( String key, int n ) {
    return item( key ).item( String.valueOf( n ) );
  }
  /**
   * Replaces any same-named child and returns prop for chaining.
   */
  public Property       add( Property prop ) { m_items.put( prop.getName(), prop ); return prop; }
  public void           clear() { m_items.clear(); }
  
  public boolean getBool( boolean def ) {
    try {
      // "true" in any case gives true, and any other text gives false.
      return new Boolean( m_value.toString() );
    } catch ( Exception ex ) {}
    return def; 
  }

  /**
   * "42" gives 42, while "abc" or "" makes parsing throw and returns def.
   */
  public int getInt( int def ) {
    try {
      return Integer.parseInt( m_value.toString() );
    } catch ( Exception ex ) {}
    return def; 
  }
  
  public long getLong( long def ) {
    try {
      return Long.parseLong( m_value.toString() );
    } catch ( Exception ex ) {}
    return def; 
  }
  
  public float getFloat( float def ) {
    try {
      return Float.parseFloat( m_value.toString() );
    } catch ( Exception ex ) {}
    return def; 
  }
  
  public double getDouble( double def ) {
    try {
      return Double.parseDouble( m_value.toString() );
    } catch ( Exception ex ) {}
    return def; 
  }
  
  /**
   * An empty value text counts as absent.
   */
  public String getString( String def ) {
    if ( m_value.toString().length() > 0 )
      return m_value.toString();
    return def;
  }

  public void setValue( String value ) {
    m_value = value;
  }

  public String getName() { return m_name; }
  public Object getValue() { return m_value; }
  
  public void foreach( Foreach f ) {
    f.doAction( this );
    Set childs = items();
    Iterator it = childs.iterator();
    while ( it.hasNext() ) {
      String key = (String)it.next();
      item( key ).foreach( f );
    }
  }
  
  public void dump() {
    System.out.println();
    dump( 0 );
    System.out.println();
  }
  
  /**
   * Each level indents two more spaces, and the first attribute prints on the name line. "a"="1"
   * with child "b"="2" prints "a: 1" then "  b: 2".
   */
  protected void dump( int ind ) {
    for ( int n=0; n < ind; ++n ) System.out.print( " " );
    System.out.print( getName() + ": " + getString( "" ) );
    Set attributes = m_attributes.keySet();
    Iterator it = attributes.iterator();
    while ( it.hasNext() ) {
      String key = (String)it.next();
      System.out.println( " " + key + "=\"" + m_attributes.get( key ) + "\"" );
    }
    System.out.println();
    Set childs = m_items.keySet();
    it = childs.iterator();
    while ( it.hasNext() ) {
      String key = (String)it.next();
      ((Property)m_items.get( key )).dump( ind+2 );
    }
  }
  
  public boolean exists() { return true; }
  
  /**
   * Stands for missing children, and writes to it are dropped.
   */
  static class NotFound extends Property {
    public void add( Attribute attr ) {}
    public Property add( Property prop ) { return this; }
    public boolean exists() { return false; }
  }
  interface Foreach {
    void doAction( Property obj );
  }
}
