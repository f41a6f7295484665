/*
 * Point with a separate direction d that starts as (1, 0). The inherited x and y hold the
 * position, and constructors given no direction keep that default.
 */
package fentemex;

import java.awt.Point;
import java.awt.geom.Point2D;

class Vector2D extends Point2D.Float {
  public Point2D.Float d = new Point2D.Float( 1, 0 );

  public Vector2D() {}
  public Vector2D( Point2D p ) { super( (float)p.getX(), (float)p.getY() ); }
  public Vector2D( float ix, float iy ) { super( ix, iy ); }
  public Vector2D( float ix, float iy, float dx, float dy ) {
    super( ix, iy );
    setDirection( dx, dy );
  }
  /**
   * Integer point and direction coordinates are widened to float. d is public and mutable, so
   * setDirection and direct writes both change it in place.
   */
  public Vector2D( Point p, Point dir ) { super( p.x, p.y ); d.setLocation( (float)dir.x, (float)dir.y ); }
  public Vector2D( Point2D.Float p, Point2D.Float dir ) { super( p.x, p.y ); d.setLocation( dir.x, dir.y ); }
  public Vector2D( Point2D.Double p, Point2D.Double dir ) { super( (float)p.x, (float)p.y ); d.setLocation( (float)dir.x, (float)dir.y ); }
  public void setDirection( Point dir ) { d.setLocation( (float)dir.x, (float)dir.y ); }
  public void setDirection( float dx, float dy ) { d.setLocation( dx, dy ); }
}
