package fentemex;

import java.awt.event.MouseEvent;

/**
 * An object that one of its handles can resize or move.
 */
interface GEMoveable {
	/**
	 * This is called only for a non-zero snapped step, which is read through h.deltaX and
	 * h.deltaY.
	 */
	public void evtHandleMoved(GEHandle h, MouseEvent e);
}
