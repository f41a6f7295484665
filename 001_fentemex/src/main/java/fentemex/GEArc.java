package fentemex;

import java.awt.Point;

/**
 * A line between two points of the editor.
 */
class GEArc {
	static class Arc {
		Point m_start = new Point();
		Point m_end = new Point();

		public Point getStart() { return m_start; }
		public Point getEnd() { return m_end; }
	}

	/**
	 * Canvas object drawn along its arc; x1, y1 to x2, y2 are the same line.
	 */
	static class Connector extends GEConnector {
		Arc m_arc = new Arc();
		int x1, y1, x2, y2;

		/**
		 * Set the line only through this method, so the four ints and the arc's points stay equal.
		 */
		public void setLine(int x1, int y1, int x2, int y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			m_arc.m_start.setLocation(x1, y1);
			m_arc.m_end.setLocation(x2, y2);
		}
	}
}
