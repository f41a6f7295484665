package fentemex;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Outline of a node; getName is the MODEL value written to the file.
 */
interface GENodeShape {
	public Shape getShape(Rectangle r);
	public Shape getShape(int x, int y, int w, int h);
	public void draw(Graphics2D g, int x, int y, int w, int h);
	/**
	 * The returned name is what files hold, so changing it breaks reading existing files.
	 */
	public String getName();
}
