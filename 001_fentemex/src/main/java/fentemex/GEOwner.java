/*
 * Contract for owners of graph objects and service nodes, giving access to id, caption, colours
 * and node.
 */
package fentemex;

import java.awt.Color;

interface GEOwner {
	public void evtAddObject(GEObject o);
	public int getId();
	public void remove(GEService.Node n);
	public void setColor(Color c);
	public Color getDefaultColor();
	public String getCaption();
	public GEActor.Node getNode();
}
