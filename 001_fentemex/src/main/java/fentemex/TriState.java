/*
 * Holds one of AUTO, YES or NO as an int, starting at AUTO. set accepts any int unchecked.
 */
package fentemex;

class TriState {
  public static final int AUTO = 0;
  public static final int YES  = 1;
  public static final int NO   = 2;
  int m_state = AUTO;

  public TriState() { }
  public TriState( int state ) {
    set( state );
  }
  
  public int get() { return m_state; }
  
  public void set( int state ) { m_state = state; } 
}
