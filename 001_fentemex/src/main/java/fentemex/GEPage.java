/*
 * Background page object whose hit test is true for every point; it accepts focus and draws a
 * rubber-band selection rectangle. A press stores the anchor point. Each drag erases the previous
 * rectangle by drawing it again in XOR mode, then draws the new one. A release erases the last
 * rectangle, puts the corners in order and passes the bounds to the view as the multiple
 * selection. All drawing goes straight to the parent's Graphics, while paint itself draws nothing.
 */
package fentemex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

public class GEPage extends GEMetaObject {
    Point _pt1; 
    Point _pt2;
    /**
     * A one-pixel dashed stroke with a dash length of 2, used for every stage of the rubber band.
     */
    BasicStroke m_selectionStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 2 }, 0);
        
    /** Creates a new instance of GEPage */
    public GEPage() {/*Nothing to DO*/}
    public void makeBkgndObject(GEGraphContainer pvw) {/*Nothing to DO*/}
    public boolean canHaveFocus() {
        return true;
    }
    public void evtMousePressed(MouseEvent e) {
        _pt1 = e.getPoint();
        _pt2 = _pt1;
        Graphics2D g = (Graphics2D)getParent().getGraphics();
        g.setStroke(m_selectionStroke);
        g.setXORMode(Color.WHITE);
        // At press time _pt1 equals _pt2, so this draws a zero-size rectangle; the first drag
        // draws the same shape in XOR mode and erases it.
        g.drawRect(_pt1.x, _pt1.y, _pt2.x - _pt1.x, _pt2.y - _pt1.y);
        g.dispose();
    }
    public void evtMouseDragged(MouseEvent e) {
        if (_pt1 == null | _pt2 == null) {
           return;
        }
        // In XOR mode, drawing the same shape twice restores the pixels under it, so the first
        // drawRect erases the old band and the second draws the new one.
        Graphics2D g = (Graphics2D)getParent().getGraphics();
        
        g.setStroke(m_selectionStroke);
        g.setXORMode(Color.WHITE);
        g.drawRect(Math.min(_pt1.x, _pt2.x), Math.min(_pt1.y, _pt2.y), Math.abs(_pt2.x - _pt1.x), Math.abs(_pt2.y - _pt1.y));
        _pt2 = e.getPoint();
        getView().scrollRectToVisible(new Rectangle(Math.min(_pt1.x, _pt2.x), Math.min(_pt1.y, _pt2.y), Math.abs(_pt2.x - _pt1.x), Math.abs(_pt2.y - _pt1.y)));
        g.drawRect(Math.min(_pt1.x, _pt2.x), Math.min(_pt1.y, _pt2.y), Math.abs(_pt2.x - _pt1.x), Math.abs(_pt2.y - _pt1.y));
        g.dispose();
    }
    /**
     * Swaps coordinates so that p1 becomes the top-left corner and p2 the bottom-right. The checks
     * read the _pt1 and _pt2 fields, which matches the call made on release. For example, (50,10)
     * and (20,40) become (20,10) and (50,40).
     */
    void _sortPoints(Point p1, Point p2) {
        int t;
        if (_pt1.x > _pt2.x)
        {
            t = p1.x;
            p1.x = p2.x;
            p2.x = t;
        }
        if (_pt1.y > _pt2.y)
        {
            t = p1.y;
            p1.y = p2.y;
            p2.y = t;
        }
    
    }
    public void evtMouseReleased(MouseEvent e) {
        Graphics2D g = (Graphics2D)getParent().getGraphics();
        g.setStroke(m_selectionStroke);
        g.setXORMode(Color.WHITE);
        if (_pt1!=null && _pt2!=null) {
           g.drawRect(Math.min(_pt1.x, _pt2.x), Math.min(_pt1.y, _pt2.y), Math.abs(_pt2.x - _pt1.x), Math.abs(_pt2.y - _pt1.y));
           _sortPoints(_pt1, _pt2);
           // After sorting, the width and height passed here are never negative.
           getView().setMultipleSelectionBounds(_pt1.x, _pt1.y, _pt2.x - _pt1.x, _pt2.y - _pt1.y);
        }
        g.dispose();
    }
    public XmlNode getDescriptor() {
        return null;
    }
    GEObject.PropertyPanel getPropertiesPanel() {
        // The property editor is one shared static instance, set to this page on each request.
        return _prpPage.initOn(this);
    }
    public static final GEPage_PropEditor _prpPage = new GEPage_PropEditor();
    public static final int objectTypePAGE = 20;
    void evtSelected() {
    }
    void evtUnselected() {
    }
    /**
     * Every point counts as a hit on the page.
     */
    public boolean contains(int x, int y) { return true; }
    public void paint(Graphics g) {
    }
    public void componentResized(ComponentEvent evt) {
        this.resize(10,10);
    }
}
