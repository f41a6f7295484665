/*
 * Hands out integer ids that are not yet reserved, starting at the current document's data list
 * size and counting up past taken ids. push releases one. The reserved set is static and shared.
 */
package fentemex;

import java.util.TreeMap;

class NID {
  static TreeMap map = new TreeMap();
  
  static public void clear() { map.clear(); }
  
  static public int pop() {
    Int nuid = new Int( GEApp.getDocument().getDataList().size() );
    while ( map.get( nuid ) != null )
      nuid.set( nuid.get() + 1 );
    map.put( nuid, nuid );
    return nuid.get();
  }
  
  static public void push( int id ) {
    if ( map.get( new Int( id ) ) != null )
      map.remove( new Int( id ) );
  }
  
}
