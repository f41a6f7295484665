/*
 * Keeps a list of GEHandle markers for a graph editor. addHandle sizes a handle, centers it on a
 * point and attaches it to the parent; addTrack and addComponents place plain markers instead.
 * setParent, setTarget, setZoom and setSize must come before addHandle, which reads those values.
 */
package fentemex;

import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;

public class GETrackList {
    ArrayList  list = new ArrayList();
    GEGraphEditor  parent;
    GEMoveable     target;
    Dimension  dim  = new Dimension(8, 8);
    double zoom = 1.0;
    
    public GETrackList() { }
    
    public void addTrack(int x, int y) {
        GEHandle o = new GEHandle();
        o.x = x;
        o.y = y;
        o.type = 0;
        list.add(o);
    }
    
    public void addComponents(GEGraphEditor pvw) {
        for (int i = 0; i < list.size(); i++) {
            GEHandle o = (GEHandle)list.get(i);
            pvw.add(o, 0);
            o.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            // Places each 8x8 marker on top, at index 0, with its bottom-right corner on its
            // point.
            o.setBounds(o.x - 8, o.y - 8, 8, 8);
        }
    }
    
    public void show() {
        for (int i = 0; i < list.size(); i++) {
            GEHandle o = (GEHandle)list.get(i);
            o.show();
        }
    }
    
    void setZoom(double z) {
        zoom = z;
    }
    
    double getZoom() {
        return zoom;
    }
    
    void setParent(GEGraphEditor c) {
        parent = c;
    }
    
    void setTarget(GEMoveable t) {
        target = t;
    }
    
    void setSize(int w, int h) {
        dim.width = w;
        dim.height = h;
    }
    
    /**
     * Divides by zoom so the handle keeps its on-screen size: at zoom 2, an 8x8 size becomes 4x4
     * and is moved to x - 2, y - 2 to center it.
     */
    GEHandle addHandle(int mnemonic, int x, int y) {
        GEHandle h = new GEHandle();
        h.target = target;
        h.setSize((int)(dim.width / zoom), (int)(dim.height / zoom));
        h.move(x - h.getWidth() / 2, y - h.getHeight() / 2);
        h.mnemonic = mnemonic;
        h.setParent(parent);
        h.show(true);
        list.add(h);
        return h;
    }
    
    /**
     * Removes every handle from its parent container before emptying the list.
     */
    public void clear() {
        for (int i = 0; i < list.size(); i++) {
            GEHandle h = (GEHandle)list.get(i);
            h.getParent().remove(h);
        }
        list.clear();
    }
    
    public GEHandle getHandle(int n) {
        return (GEHandle)list.get(n);
    }
}
