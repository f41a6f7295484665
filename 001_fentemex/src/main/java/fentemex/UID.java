/*
 * Hands out ids not yet reserved, starting at a random value below Integer.MAX_VALUE and counting
 * up past taken ones. push releases one. The reserved set is static and shared.
 */
package fentemex;

import java.util.TreeMap;

class UID {
  static TreeMap map = new TreeMap();
  
  static public void clear() { map.clear(); }
  
  static public int pop() {
    Int nuid = new Int( (int)(Math.random() * Integer.MAX_VALUE) );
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
