/*
 * Models a rectangular diagram node on an editor view, together with its relation-list data model,
 * a caption label and a side properties panel. The node keeps the connectors attached at either
 * end and eight resize handles that exist only while it is selected. Moves, handle drags and
 * setBounds clamp the size to at least 30, snap it to the grid and then make each connector
 * re-route through evtNodeDragged. getDescriptor and setDescriptor write and read bounds,
 * visibility, data guid, id and resize lock as XmlNode children. The properties panel edits
 * colours, the resize lock, the description and the caption, and applies a new caption across the
 * workspace.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class GENode extends GEObject implements GEMoveable
{

  /**
   * Holds the guids of attached relations as Integer values rather than references to the relation
   * models.
   */
  static class DefaultDataModel extends GEDataModel {
    /**
     * Returned live by enumRelations, so changes made by callers go straight into this model.
     */
    protected ArrayList m_relations = new ArrayList();

    public DefaultDataModel() {
      super();
    }

    /**
     * Any model that is not a GERelation.DataModel is ignored, and a guid already present is not
     * added again, so adding the same relation twice leaves one entry.
     */
    public void addRelation(GEDataModel dm) {
      if (!(dm instanceof GERelation.DataModel))
        return;
      Integer id = new Integer(dm.getGuid());
      if (m_relations.contains(id)) {
      return;
    }
    m_relations.add(new Integer(dm.getGuid()));
  }

  /**
   * ArrayList.remove(Object) removes the first equal Integer; an absent guid leaves the list
   * unchanged.
   */
  public void removeRelation(GEDataModel dm) {
    m_relations.remove(new Integer(dm.getGuid()));
  }

  /**
   * The int is boxed first so that the value is removed, not the element at index r.
   */
  public void removeRelation(int r) {
    m_relations.remove(new Integer(r));
  }

  public ArrayList enumRelations() {
    return m_relations;
  }

  /**
   * With remove true the filter is dropped from the inherited m_modelFilters list; otherwise it is
   * added at most once.
   */
  public void addFilter(ModelFilter mf, boolean remove) {
    if (remove)
      m_modelFilters.remove(mf);
    else if (!m_modelFilters.contains(mf))
      m_modelFilters.add(mf);
  }
}



 static class GUI {
  /**
   * Read-only caption display that shows "-" when there is no data model.
   */
  static class Label extends JLabel {
    public Label() {
      init(null);
    }

    /**
     * The looked-up model is cast to DefaultDataModel, so a result of any other type throws
     * ClassCastException; a null result shows "-".
     */
    public Label(int id) {
      init((DefaultDataModel) GEApp.getDocument().findGoal(id));
    }

    public Label(GENode node) {
      init((DefaultDataModel) node.getData());
    }

    protected void init(DefaultDataModel data) {
      // JLabel is not opaque by default, and without this the white background would not be
      // painted.
      setOpaque(true);
      setBackground(Color.WHITE);
      setBorder(BorderFactory.createLoweredBevelBorder());
      if (data != null) {
        setText(data.getCaption());
      } else {
        setText("-");
      }
    }
  }
}

    public static final int objectTypeNODE = 1;

    protected Font m_font = new Font("Arial", Font.PLAIN, 14);
    /**
     * Connectors attached to this node at either end, stored as GERelation.Connector in a raw
     * list.
     */
    protected ArrayList m_connectors = new ArrayList();
    /**
     * Filled by showHandles on selection and emptied by hideHandles, so setBounds moves handles
     * only while they exist.
     */
    protected GETrackList m_handles = new GETrackList();

    /**
     * When true, handle drags keep the size at least getMinimalWidth by getMinimalHeight.
     */
    protected boolean m_lockResizing = true;
    /**
     * Rebuilt by setCaption from the model caption, with a single space in place of an empty one.
     */
    protected AttributedString m_attributedString;

    /**
     * Size mirror refreshed by recalc.
     */
    private Rectangle m_rect = new Rectangle();

    /**
     * Shared instance built with no node, so it has no node to read until one is set.
     */
    public static final PropertiesPanel propPage = new PropertiesPanel();

    static final String[] opLabel = {"AND", "OR"};
 
    public static boolean ShowSolverValues = false;

    public static Color COLOR_DARK_GREEN = new Color(0, 88, 0);
    public static Color COLOR_LINKED_NODE = new Color(255, 221, 221);

    public GENode() {
        init();
    }

    public GENode(int t) {
        init();
    }

    /**
     * Takes two corners and converts them to width and height: (10, 20, 110, 80) gives width 100
     * and height 60, then setBounds clamps and snaps.
     */
    public GENode(int ix1, int iy1, int ix2, int iy2) {
        setBounds(ix1, iy1, ix2 - ix1, iy2 - iy1);
    }

    public GENode(int t, int ix1, int iy1, int ix2,int iy2) {
        setBounds(ix1, iy1, ix2 - ix1, iy2 - iy1);
    }

    public GEObject init() {
        return super.init();
    }

    public GEDataModel createData() {
      return new GEDataModel();
    }

    /**
     * Reports false for every class.
     */
    public boolean is(Class cls) {
        return false; 
    }

    /**
     * Returns null here and setData stores nothing, which is why several methods below check for
     * null data or catch the failure.
     */
    public GEDataModel getData() {
      return null;
    }

    public void setData(GEDataModel data) {
    }

    /**
     * Casts the entry at index n; an index out of range throws IndexOutOfBoundsException.
     */
    public GERelation.Connector getConnector(int n) {
        return (GERelation.Connector)m_connectors.get(n);
    }

    /**
     * Compares references with the shared default, so a distinct object holding the same colour
     * does not count as automatic.
     */
    public boolean isForeColorAuto() {
        return m_foreColor == GEObject.defForeColor;
    }

    public boolean isFillColorAuto(){
        return m_fillColor == GEObject.defFillColor;
    }

    public ArrayList getConnectors() {
        return m_connectors;
    }

    /**
     * Builds a new list of connectors whose start is this node, by reference; a connector starting
     * and ending here appears in both this list and the incoming one.
     */
    public ArrayList enumOutgoingConnectors() {
        ArrayList list = new ArrayList();
        for (int i=0; i<m_connectors.size(); i++) {
            GERelation.Connector ctn = getConnector(i);
            if (ctn.startg == this)
              list.add(ctn);
        }
        return list;
    }

    public ArrayList enumIncomingConnectors() {
        ArrayList list = new ArrayList();
        for (int i=0; i<m_connectors.size(); i++) {
            GERelation.Connector ctn = getConnector(i);
            if (ctn.endg == this)
              list.add(ctn);
        }
        return list;
    }

    public Color getFillColor(){
        return m_fillColor.getColor();
    }

    public Color getForeColor() {
        return m_foreColor.getColor();
    }

    public void lockResizing(boolean b) {
        m_lockResizing = b;
    }

    public boolean lockResizing(){
        return m_lockResizing;
    }

    /**
     * Root element that getDescriptor fills.
     */
    public XmlNode createDescriptor(){
        return new XmlNode("NODE");
    }

    /**
     * Extends the superclass descriptor with BOUNDS X, Y, W and H, COLOR as packed ARGB ints from
     * getRGB, and the VISIBLE, DATA, ID and LOCKRESIZE values. setDescriptor reads back everything
     * here except COLOR.
     */
    public XmlNode getDescriptor() {
        XmlNode d = super.getDescriptor();
        XmlNode bd = d.add(new XmlNode("BOUNDS"));
        bd.add("X", getX());
        bd.add("Y", getY());
        bd.add("W",getWidth());
        bd.add("H",getHeight());
        XmlNode ndColor = d.add(new XmlNode("COLOR"));
        ndColor.add("FOREGROUND",getForeColor().getRGB());
        ndColor.add("BACKGROUND",getFillColor().getRGB());

        d.add("VISIBLE", isVisible());
        // When getData returns null the exception is caught and DATA is left out of the
        // descriptor.
        try {
          d.add("DATA", getData().getGuid());
        } catch (NullPointerException ex) {}
        d.add("ID", getId());
        d.add("LOCKRESIZE", lockResizing());
        return d;
    }

    /**
     * ID is read without a default; DATA defaults to 0 and a model is attached only when the
     * document finds one with that guid.
     */
    public void setDescriptor(XmlNode nd) {

        setId(nd.item("ID").getInt());

        int nData = nd.item("DATA").getInt(0);
        GEDataModel g = GEApp.getDocument().findGoalByUid(nData);
        if (g != null) {
            setData(g);
        }

        XmlNode xBounds = nd.item("BOUNDS");
        if (xBounds.exists()) {
            // Missing items fall back to 0, 0, 100 and 60, and the values still pass through
            // setBounds, so they are clamped and snapped.
            setBounds(xBounds.item("X").getInt(0),
                      xBounds.item("Y").getInt(0),
                      xBounds.item("W").getInt(100),
                      xBounds.item("H").getInt(60));
        }
        // A missing LOCKRESIZE reads as false, unlike the field's initial true.
        lockResizing(nd.item("LOCKRESIZE").getBoolean(false));
        setVisible(nd.item("VISIBLE").getBoolean(true));
    }


    /**
     * Moves by the group delta and then lets each connector re-route to the new position.
     */
    public void evtGroupDragged(Point delta) {
        move(getX() + delta.x, getY() + delta.y);
        for (int i = 0; i< m_connectors.size();i++){
            ((GERelation.Connector)m_connectors.get(i)).evtNodeDragged(this);
        }
    }

    /**
     * Mnemonics 0 to 7 match the compass order of showHandles. West and north handles move the
     * origin and shrink the size by the same delta, so the opposite edge stays put: an NW drag of
     * (10, 5) on (100, 100, 200, 80) gives (110, 105, 190, 75) before setBounds clamps and snaps.
     */
    public void evtHandleMoved(GEHandle h, MouseEvent e) {
        switch (h.mnemonic) {
        case 0: // NW
            setBounds(getX() + h.deltaX(), getY() + h.deltaY(),
                      getWidth() - h.deltaX(),
                      getHeight() - h.deltaY());
            break;
        case 1: // N
            setBounds(getX(), getY() + h.deltaY(),
                      getWidth(), getHeight() - h.deltaY());
            break;
        case 2: // NE
            setBounds(getX(), getY() + h.deltaY(),
                      getWidth() + h.deltaX(),
                      getHeight() - h.deltaY());
            break;
        case 3: // W
            setBounds(getX() + h.deltaX(), getY(),
                      getWidth() - h.deltaX(), getHeight());
            break;
        case 4: // E
            setBounds(getX(), getY(), getWidth() + h.deltaX(), getHeight());
            break;
        case 5: // SW
            setBounds(getX() + h.deltaX(), getY(),
                      getWidth() - h.deltaX(),
                      getHeight() + h.deltaY());
            break;
        case 6: // S
            setBounds(getX(), getY(), getWidth(), getHeight() + h.deltaY());
            break;
        case 7: // SE
            setBounds(getX(), getY(), getWidth() + h.deltaX(),
                      getHeight() + h.deltaY());
            break;
        default:
            break;
        }

        // Below the minimum, the size is restored and the event's point is moved back by that
        // handle delta on the clamped axis.
        if (lockResizing()) {
            if (getWidth() < getMinimalWidth()) {
                setSize(getMinimalWidth(), getHeight());
                e.translatePoint(-h.deltaX(), 0);
            }
            if (getHeight() < getMinimalHeight()) {
                setSize(getWidth(), getMinimalHeight());
                e.translatePoint(0, -h.deltaY());
            }
        }
        // Runs after the resize so that connectors follow the new edges.
        recalc();
    }



    /**
     * The superclass applies the drag first; recalc then updates the view extent and the
     * connectors.
     */
    public void evtMouseDragged(MouseEvent e){
        super.evtMouseDragged(e);
        recalc();
    }


    public void evtMouseEntered(MouseEvent e) {
      showTooltip();
    }

    /**
     * Does nothing for an empty description; otherwise places a 150 by 50 tooltip starting at the
     * node's horizontal centre and 5 pixels above its bottom edge.
     */
    protected void showTooltip() {
      if (getDescription().length() < 1)
        return;

      GEPageTooltip tooltip = getView().getTooltip();
      tooltip.setText(getDescription());
      tooltip.setBounds(
           getX() + getWidth()/2,
           getY() + getHeight() - 5,
           150, 50);
      tooltip.show();
    }

    public void evtMouseExited(MouseEvent e) {
      if (getView() == null);
      // Hides the tooltip only when the view supplies one.
      GEPageTooltip tooltip = getView().getTooltip();
      if (tooltip != null)
        tooltip.hide();
    }

    public void evtMousePressed(MouseEvent e) {
      super.evtMousePressed(e);
      // Hides the tooltip only when there is a description, which is the only case where
      // showTooltip shows it.
      if (getDescription().length() < 1)
        return;
      getView().getTooltip().hide();
    }

    public void evtMouseReleased(MouseEvent e) {
        // Casts the frame's side panel to PropertiesPanel, then selects the whole caption text and
        // focuses it so that typing replaces it.
        PropertiesPanel pnl = (PropertiesPanel) GEApp.getFrame().getSidePanel();
        pnl.txtCaption.setSelectionStart(0);
        pnl.txtCaption.setSelectionEnd(pnl.txtCaption.getText().length());
        pnl.txtCaption.requestFocus();
        super.evtMouseReleased(e);
        showTooltip();
    }

    /**
     * The relation is dropped from the node's data model as well as from the connector list, and
     * the model must be a DefaultDataModel for the cast.
     */
    public void evtConnectorRemoved(GERelation.Connector r){
      ((DefaultDataModel)getData()).removeRelation(r.getRelation());
      m_connectors.remove(r);
    }

    /**
     * Records the relation in the data model only; the connector list is filled through
     * addConnector.
     */
    public void evtConnectorAdded(GERelation.Connector r){
      ((DefaultDataModel)getData()).addRelation(r.getData());
    }

    public void evtRelationTypeChanged(GERelation.Connector r){
    }

    /**
     * Takes the arcsine of dy over the line length in degrees and mirrors it to 180 minus that
     * when dx is positive: (0,0) to (10,0) gives 180, and (0,0) to (0,10) gives 90. Two equal
     * points give 0/0, which is NaN, and NaN cast to int gives 0.
     */
    int calcAngle(int vx1, int vy1, int vx2, int vy2){
        double alpha;
        double lengthX = vx2-vx1;
        double lengthY = vy2-vy1;
        double lineLength = Math.sqrt(lengthX*lengthX + lengthY*lengthY );
        int startAngle =(int) Math.toDegrees(Math.asin(lengthY/lineLength));
        if (lengthX > 0) {
            alpha = 180 - startAngle;
        }
        else alpha = startAngle ;
        return (int) alpha;
    }

    /**
     * Draws in local coordinates: the outline and both diagonals.
     */
    protected void render(Graphics2D g, Rectangle rect) {
      g.setColor(Color.BLACK);
      g.drawRect(0, 0, getWidth(), getHeight());
      g.drawLine(0, 0, getWidth(), getHeight());
      g.drawLine(getWidth(), 0, 0, getHeight());
    }

    /**
     * An overriding render receives the node's position relative to the printed area and its size
     * scaled by the zoom.
     */
    public void print(Graphics2D g, GEPrintInfo pi) {
      render(g, new Rectangle(getX() - pi.area.x, getY() - pi.area.y,
            (int) (getWidth() * pi.zoom), (int) (getHeight() * pi.zoom)));
    }

    public void paint(Graphics g) {
      render((Graphics2D)g, new Rectangle(0, 0, getWidth(), getHeight()));
    }


    /**
     * Makes two passes over the wrapped lines. The first adds up the ascents to get the block
     * height, and the second draws each line centred horizontally with the block centred
     * vertically. Lines wrap at the rect width minus 10, so a 100-pixel node wraps at 90.
     */
    void drawCaption(Graphics2D g, AttributedString s, Rectangle r) {
        AttributedCharacterIterator it = s.getIterator();
        int paragraphStart = it.getBeginIndex();
        int paragraphEnd = it.getEndIndex();
        LineBreakMeasurer lineMeasurer =
            new LineBreakMeasurer(
                it, g.getFontRenderContext());
        Dimension size = r.getSize();
        float formatWidth = (float) size.width - 10;
        float drawPosY = 0;

        lineMeasurer.setPosition(paragraphStart);
        int lines = 0, totalAscent = 0; TextLayout layout;
        while (lineMeasurer.getPosition() < paragraphEnd) {
            lines++;
            layout = lineMeasurer.nextLayout(formatWidth);
            // The compound assignment truncates each float ascent to int: ascents of 12.8 and 12.8
            // give 12 and then 24.
            totalAscent += layout.getAscent();
        }
        // AttributedString iterators begin at index 0, so this matches paragraphStart.
        lineMeasurer.setPosition(0);
        while (lineMeasurer.getPosition() < paragraphEnd) {
            layout = lineMeasurer.nextLayout(formatWidth);
            drawPosY += layout.getAscent();
            float drawPosX = formatWidth - layout.getAdvance();

            layout.draw(g, ((size.width) / 2) - layout.getAdvance() / 2, (size.height / 2) + drawPosY - (totalAscent / 2) - layout.getDescent());

            drawPosY += layout.getDescent() + layout.getLeading();
        }
    }


    /**
     * With rels true, each connector is shown only when this node becomes visible and its other
     * end is visible, and its line is recalculated first. For a connector starting and ending here
     * gv stays true.
     */
    public void setVisible(boolean b, boolean rels) {

        setVisible(b);
        if (rels == true) {
            for (int r= 0; r < m_connectors.size(); r++) {
                GERelation.Connector rel = (GERelation.Connector) m_connectors.get(r);
                boolean gv = true;
                if (rel.endg != this)
                    gv = rel.endg.isVisible();
                if (rel.startg != this)
                    gv = rel.startg.isVisible();
                if (b && gv) {
                    rel.recalcLine();
                    rel.setVisible(true);
                }
                // hide must force all connectors to hide
                if (b == false)
                    rel.setVisible(false);
            }
        }
        else return;
    }

    /**
     * For each connector, the view is first grown to cover this node's bottom-right corner and the
     * connector is then re-routed.
     */
    void recalc(){
        for (int i = 0; i < m_connectors.size();i++){
            getView().ensureBounds(getX() + getWidth(), getY() + getHeight());
            ((GERelation.Connector)m_connectors.get(i)).evtNodeDragged(this);
        }
        m_rect.width = getWidth();
        m_rect.height = getHeight();
    }


    public boolean canHaveFocus(){
        return true;
    }

    public void addConnector(GERelation.Connector r){
        m_connectors.add(r);
    }

    public void addConnector(GERelation.Connector r, boolean comp){
        m_connectors.add(r);
    }

    /**
     * Compares data guids, not node references, so a connector ending at another node that shares
     * this node's data model also counts. Connectors with a null end are skipped.
     */
    public boolean hasIncomingConnectors(){
        for (int j = 0; j < m_connectors.size(); j ++){
            GERelation.Connector r = (GERelation.Connector) m_connectors.get(j);
            if (r.endg != null && getData().getGuid() == r.endg.getData().getGuid())
            return true;
        }
        return false;
    }

    /**
     * Matches on the start node's data guid, in the same way as hasIncomingConnectors.
     */
    public boolean hasOutgoingConnectors(){
        for (int j = 0; j < m_connectors.size(); j ++){
            GERelation.Connector r = (GERelation.Connector) m_connectors.get(j);
            if (getData().getGuid() == r.startg.getData().getGuid() )
            return true;
        }
        return false;
    }

    public boolean hasVisibleConnectors(){
        for (int j = 0; j < m_connectors.size(); j ++){
            GERelation.Connector r = (GERelation.Connector) m_connectors.get(j);
            if (r.isVisible())
              return true;
        }
        return false;
    }

    /**
     * Rectangle in parent coordinates, unlike the local coordinates used by render.
     */
    public Shape getShape(){
        return new Rectangle(getX(),getY(), getWidth(), getHeight());
    }


    /**
     * Optionally removes the data model from the document, then drops the handles and notifies the
     * connectors before the superclass removal.
     */
    public void removeSelf(boolean remove_data){
        if (remove_data == true)
            GEApp.getDocument().remove(getData());
        if (m_handles.list.size() > 0)
            m_handles.clear();
        // each removal notification drops the first connector from the list
        for (int i = 0, bound = m_connectors.size(); i < bound; i ++){
            ((GERelation.Connector)m_connectors.get(0)).evtNodeRemoved(this);
        }
        super.removeSelf();
    }

    public void removeSelf() {
        removeSelf(false);
    }

    /**
     * Does nothing without data. AttributedString.addAttribute throws on an empty string, hence
     * the single space.
     */
    public void setCaption(String s) {
      if (getData() != null) {
        getData().setCaption(s);
        m_attributedString = new AttributedString(s.length() > 0 ? s : " ");
        m_attributedString.addAttribute(TextAttribute.FAMILY, "Helvetica");
      }
    }

    /**
     * Any failure, including null data, prints the stack trace and yields an empty caption.
     */
    public String getCaption() {
      try {
        return getData().getCaption();
      } catch (Exception ext) {
        ext.printStackTrace();
        return "";
      }
    }

    public String getDescription() {
      try {
        return getData().getDescription();
      } catch (Exception ext) {
        ext.printStackTrace();
        return "";
      }
    }

    /**
     * Quietly ignored when there is no data model.
     */
    public void setDescription(String str) {
      if (getData() != null)
          getData().setDescription(str);
    }

    void collapse(){}

    boolean isCollapsed(){
            return false;
    }

    void expand(){}

    /**
     * With a minimum of 0, the resize lock leaves only the 30-pixel floor in setBounds in force.
     */
    public int getMinimalWidth(){
        return 0;
    }

    public int getMinimalHeight(){
        return 0;
    }

    /**
     * Builds a new panel bound to this node on each call.
     */
    public PropertyPanel getPropertiesPanel() {
      return new PropertiesPanel(this).getComponent();
    }

    void evtSelected() {
      super.evtSelected();
      showHandles();
    }

    void evtUnselected() {
      super.evtUnselected();
      hideHandles();
    }

    /**
     * Handle indices 0 to 7 give the compass positions that evtHandleMoved and setBounds rely on.
     */
    void showHandles() {
      m_handles.setTarget(this);
      m_handles.setParent(getView());
      m_handles.addHandle(0, getX(), getY()) // NW
        .setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
      m_handles.addHandle(1, getX() + getWidth() / 2, getY()) // N
        .setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
      m_handles.addHandle(2, getX() + getWidth(), getY()) // NE
        .setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
      m_handles.addHandle(3, getX(), getY() + getHeight() / 2) // W
        .setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
      m_handles.addHandle(4, getX() + getWidth(), getY() + getHeight() / 2) // E
        .setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      m_handles.addHandle(5, getX(), getY() + getHeight()) // SW
        .setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
      m_handles.addHandle(6, getX() + getWidth() / 2, getY() + getHeight()) // S
        .setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
      m_handles.addHandle(7, getX() + getWidth(), getY() + getHeight()) // SE
        .setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    }

    void hideHandles() {
        m_handles.clear();
    }

    /**
     * Clamps width and height to at least 30, then snaps all four values with the inherited
     * snapToGrid. reshape applies the bounds at the AWT level without calling this override again.
     * While the node is selected, the eight handles then move to the new corners and edge
     * midpoints.
     */
    public void setBounds(int _x, int _y, int _w, int _h){
      if (_w < 30)
      _w = 30;
      if (_h < 30)
      _h = 30;
      _x = snapToGrid(_x);
      _y = snapToGrid(_y);
      _w = snapToGrid(_w);
      _h = snapToGrid(_h);
      reshape(_x,_y,_w,_h);
      if (isSelected() && m_handles.list.size() > 0) {
        m_handles.getHandle(0).setPoint(_x, _y);
        m_handles.getHandle(1).setPoint(_x + _w / 2, _y);
        m_handles.getHandle(2).setPoint(_x + _w, _y);
        m_handles.getHandle(3).setPoint(_x, _y + _h / 2);
        m_handles.getHandle(4).setPoint(_x + _w, _y + _h / 2);
        m_handles.getHandle(5).setPoint(_x, _y + _h);
        m_handles.getHandle(6).setPoint(_x + _w / 2, _y + _h);
        m_handles.getHandle(7).setPoint(_x + _w, _y + _h);
      }
    }

    /**
     * Side panel that edits the node held in node.
     */
    public static class PropertiesPanel extends PropertyPanel
    implements FocusListener, ActionListener, YesNoAutoPanelListener
    {
      GENode node;

      PropertiesPanel() {
        super();
      }

      PropertiesPanel(GENode nd) {
        node = nd;
      }

      /**
       * Builds the tab layout on this panel and returns it.
       */
      public PropertyPanel getComponent() {
          init(this);
          return this;
      }

      public GEObject getObject() {
        return node;
      }

      /**
       * The inherited tabbed pane fills the panel, and the visual properties tab is added to it.
       */
      protected void init(Container c) {
        c.setLayout(new BorderLayout());
        c.add(m_tab, BorderLayout.CENTER);
        addPropertyTabs(m_tab);
      }

        protected void addPropertyTabs(JTabbedPane tab) {
            tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop.png")),
                       getDefaultPanel(), "Visual properties");

        }

      public Container getDefaultPanel() {
        JPanel pnl = new JPanel();
        initFor(pnl);
        return pnl;
      }

      /**
       * Rows are stacked with SpringLayout, and each addRowComponent call gets the previous row's
       * component so the new row goes below it. Each combo item stores an RGB int, with -1 marking
       * "[auto]". setSelectedItem calls go in order and the last one wins: for a non-automatic
       * black foreground, "[auto]" and then "Current" may be selected, but "Black" ends selected.
       */
      Container initFor(Container c) {
        Component northc = null;
        c.setLayout(new SpringLayout());

        Color paleRed = new Color(0xFFCCCC);
        Color paleGreen = new Color(0xCCFFCC);
        Color paleBlue = new Color(0xCCCCFF);
        Color paleYellow = new Color(0xFFFFCC);


        addComboBoxItem(cmbForeColor, "[auto]", -1, true);
        addComboBoxItem(cmbForeColor, "Current", node.getForeColor().getRGB()
        , !(node.getPreferredForeColor() == defForeColor || node.isForeColorAuto()) );

        addComboBoxItem(cmbForeColor, "Black", Color.black.getRGB()
        , node.getForeColor().getRGB() == Color.black.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Grey", Color.gray.getRGB()
        , node.getForeColor().getRGB() == Color.gray.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Yellow", Color.yellow.getRGB()
        , node.getForeColor().getRGB() == Color.yellow.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Red", Color.red.getRGB()
        , node.getForeColor().getRGB() == Color.red.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Green", Color.green.getRGB()
        , node.getForeColor().getRGB() == Color.green.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Blue", Color.blue.getRGB(),
            node.getForeColor().getRGB() == Color.blue.getRGB() && !node.isForeColorAuto() );
        addComboBoxItem(cmbForeColor, "Dark red", 0x800000,  /*128,0,0*/
        node.getForeColor().getRGB() == new Color(0x800000).getRGB() && !node.isForeColorAuto());

        addComboBoxItem(cmbFillColor, "[auto]", -1, node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Grey", Color.lightGray.getRGB()
        , node.getFillColor().getRGB() == Color.lightGray.getRGB() && !node.isFillColorAuto() );
        addComboBoxItem(cmbFillColor, "White", Color.white.getRGB()
        , node.getFillColor().getRGB() == Color.white.getRGB() && !node.isFillColorAuto() );
        addComboBoxItem(cmbFillColor, "Yellow", paleYellow.getRGB()
        , node.getFillColor().getRGB() == paleYellow.getRGB() && !node.isFillColorAuto() );
        addComboBoxItem(cmbFillColor, "Red", paleRed.getRGB()
        , node.getFillColor().getRGB() == paleRed.getRGB() && !node.isFillColorAuto() );


        addComboBoxItem(cmbFillColor, "Green",
            paleGreen.getRGB(),
            node.getFillColor().getRGB() == paleGreen.getRGB() && !node.isFillColorAuto() );
        addComboBoxItem(cmbFillColor, "Blue", paleBlue.getRGB()
        , node.getFillColor().getRGB() == paleBlue.getRGB() && !node.isFillColorAuto());
        addComboBoxItem(cmbFillColor, "Light grey", 0xEEEEEE  /*238,238,238*/
          , node.getFillColor().getRGB() == new Color(0xEEEEEE).getRGB() && !node.isFillColorAuto() );

        // Listeners are registered after the combos are filled, so the selections made during
        // setup do not reach actionPerformed.
        chkLockResizing.setSelected(node.lockResizing());
        northc = addRowComponent( c, "Contour color:", cmbForeColor, northc);
        northc = addRowComponent( c, "Fill color:", cmbFillColor, northc);
        northc = addRowComponent( c, chkLockResizing );
        cmbForeColor.addActionListener(this);
        cmbFillColor.addActionListener(this);
        cmbForeColor.setRenderer(new GECellRenderer());
        cmbFillColor.setRenderer(new GECellRenderer());
        txtDesc.setRows(10);
        // The description is saved by focusLost when the text area loses focus, not on each
        // keystroke.
        txtDesc.setText(node.getDescription());
        txtDesc.addFocusListener(this);
        JScrollPane scrDesc = new JScrollPane();
        scrDesc.getViewport().add(txtDesc);
        northc = addRowComponent(c, "Description:", scrDesc, northc);
        txtDesc.setAutoscrolls(true);
        txtDesc.setLineWrap(true);
        txtDesc.setWrapStyleWord(true);
        chkLockResizing.addActionListener(this);
        return c;
      }

      JComboBox cmbFillColor = new JComboBox();
      JComboBox cmbForeColor = new JComboBox();
      JTextArea txtDesc = new JTextArea();
      JTextField txtCaption = new JTextField();
      JCheckBox chkLockResizing = new JCheckBox("Lock resizing");

      public void optionChanged(YesNoAutoPanel pnl){
      }

      /**
       * Adds a label row and a combo row, and registers this panel as the combo's listener.
       */
      JComboBox addComboBox(Container cont, String label, JComboBox cmb, Component northc) {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = c.BOTH;
        c.anchor = c.WEST;
        c.gridwidth = c.REMAINDER;
        c.weightx = 100.0;
        northc = addRowComponent( cont, new JLabel(label), northc);
        northc = addRowComponent( cont, cmb, northc);
        cmb.addActionListener(this);
        return cmb;
      }

      /**
       * When sel is true the item becomes current, replacing any earlier selection.
       */
      ComboBoxItem addComboBoxItem(JComboBox cmb, String text, int val, boolean sel) {
          ComboBoxItem c = new ComboBoxItem(text, val);
          cmb.addItem(c);
          if (sel)
          cmb.setSelectedItem(c);
          return c;
      }

      /**
       * Calls setCaption again on every node with its own model caption, so each one rebuilds its
       * attributed string after a caption change.
       */
      class UpdateAllCaptions implements GEGraphEditor.ForeachObject
      {
        public void doAction(GEObject o)
        {
          if (!GENode.class.isAssignableFrom(o.getClass()))
            return;
          ((GENode)o).setCaption(o.getData().getCaption());
        }
      }

      /**
       * Caption edits are checked first. Unless ids are enabled in the configuration, each
       * character outside letters, digits, underscore and space prompts once; No or Cancel aborts,
       * while Yes moves on. Closing the dialog returns CLOSED_OPTION, which matches no case and
       * also moves on.
       */
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == txtCaption) {
          String text = ((JTextField) e.getSource()).getText();
          GEDataModel g = GEApp.getDocument().findNodeByCaption(text);

          if (GEApp.getConf().shortcuts.datalogUseIds().getBoolean(false) == false) {
            String validchars = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890_ ";
            for (int i = 0; i < text.length(); i++) {
              if (validchars.indexOf(text.charAt(i)) == -1) {
                switch (JOptionPane.showConfirmDialog(GEApp.getFrame(),
                      "Character '" + text.charAt(i) + "': a node label can only contain\nletters [a-z], numbers, spaces an the underscore character [_] "
                      + "Continue anyway?", "Label format warning", JOptionPane.YES_NO_CANCEL_OPTION)) {
                  case JOptionPane.CANCEL_OPTION:
                  case JOptionPane.NO_OPTION:
                   return;
                }
              }
            }
          }

          // The caption is applied at once when no node has it or when the match is this node's
          // own model; otherwise only Yes applies it.
          if ((g == null) | (g == node.getData())) {
            node.setCaption(text);
            GEApp.getWorkspace().foreach(GENode.class, new UpdateAllCaptions());
            revalidate();
          }
          else {
            switch (JOptionPane.showConfirmDialog(GEApp.getFrame(), "A node called '" + text +"' already exists.\nContinue anyway?", "ST-Tool", JOptionPane.YES_NO_CANCEL_OPTION)) {
              case JOptionPane.YES_OPTION:
                node.setCaption(text);
                GEApp.getWorkspace().foreach(GENode.class, new UpdateAllCaptions());
                revalidate();
            }
          }


        }
        // Only the next statement is guarded by the if, so the refresh below runs for every action
        // event handled here.
        if (e.getSource() == chkLockResizing)
            node.lockResizing(((JCheckBox) e.getSource()).isSelected());
          GEApp.getFrame().getView().evtRefresh();
      }


      /**
       * Looks at the first composition connector that ends at this node. It returns the text
       * followed by the start node's caption in braces ("Pay" with "Order" gives "Pay {Order}")
       * when no node already has that caption, and null otherwise or when there is no such
       * connector.
       */
      protected String findFriendlyUName(GEDataModel g, String text) {
        for (int i = 0; i < node.m_connectors.size(); i++) {
            GERelation.Connector ctn = (GERelation.Connector) node.m_connectors.get(i);
            if ((ctn.getData() instanceof GERelation.DataModel.Composition) && (ctn.endg == node)) {
              String uname = text + " {"+ctn.startg.getCaption()+"}";
              if (GEApp.getDocument().findNodeByCaption(uname) == null)
                return uname;
              return null;
            }
        }
        return null;
      }

      public void focusGained(FocusEvent evt){
      }

      /**
       * Copies the text area into the node's description when it loses focus.
       */
      public void focusLost(FocusEvent evt) {
        if (evt.getSource() == txtDesc) {
          node.setDescription(((JTextArea) evt.getSource()).getText());
        }
      }

    }

}
