/*
 * Holds a rectangle area, null by default, and a zoom factor of 1.0.
 */
package fentemex;

import java.awt.Rectangle;

class GEPrintInfo
{
	public Rectangle area = null;
	public double zoom    = 1.0;
}
