package fentemex;

import java.awt.Color;

class PreferredColor {
  Color m_color = null;

  public PreferredColor( int rgb ) {
    m_color = new Color( rgb );
  }
  
  public PreferredColor( Color c ) {
    m_color = c;
  }
  
  public PreferredColor( int r, int g, int b ) {
    m_color = new Color( r, g, b );
  }

  /**
   * Copies through the packed RGB value, so the new object shares no Color with c; alpha is not
   * kept, as new Color(int) makes the color opaque.
   */
  public PreferredColor( PreferredColor c ) {
    m_color = new Color( c.getRGB() );
  }

  public Color getColor() {
    return m_color;
  }
  
  public void setColor( Color c ) {
    m_color = c;
  }

  public void setColor( int rgb ) {
    m_color = new Color( rgb );
  }

  public int getRGB() {
    return m_color.getRGB();
  }

  /**
   * Compares only red, green and blue; colors that differ only in alpha still match.
   */
  boolean match( PreferredColor c2 ) {
    return ( getColor().getRed() == c2.getColor().getRed() 
        && getColor().getGreen() == c2.getColor().getGreen()
        && getColor().getBlue() == c2.getColor().getBlue() );
  }
}
