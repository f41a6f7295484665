/*
 * Pairs a display string, returned by toString, with an optional attached object.
 */
package fentemex;

class StringObject {
  private Object _o = null;
  private String _s = new String();
  
  StringObject( String s ) {
    _s = s;
    _o = null;
  }
  StringObject( String s, Object o ) {
    _s = s;
    _o = o;
  }
  
  public String toString() {
    return _s;
  }
  
  public Object getObject() {
    return _o;
  }
}
