/*
 * Defines the service elements of a goal diagram editor: goal, soft goal, task and resource nodes,
 * the data records behind them and the outlines they are drawn with. The tool class and the four
 * tool models each pair a new DataModel of one type with a Node that draws the matching Shape. A
 * Node hands most of its state to its DataModel, which several nodes can share through a reference
 * count. Nodes track their composition connectors so they can draw an AND/OR arc and collapse or
 * expand the subtree hanging below them. XmlNode descriptors save and restore both layers, and the
 * property panels write user edits back into the node and its data.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

abstract public class GEService {
    /**
     * Decomposition operator codes stored in DataModel.m_op. draw uses them as the index into
     * opLabel, and the DECOMPOSITION descriptor item writes them as the words AND or OR.
     */
    public static final int opAND = 0;
    public static final int opOR = 1;

    public static Color colorDARKGREEN = new Color(0, 170, 0);

    /**
     * Document-level factory registered under the name SERVICE, the same value
     * Node.createDescriptor writes as its CLASS attribute. Objects created without a descriptor
     * always start as goals.
     */
    public static class ToolClass extends GEDocument.ToolClass {   
        public String getName() { return "SERVICE"; }    
        public GEDataModel createDataModel() { return new DataModel(DataModel.Type.Goal); } 
        public GEObject createObject() { return new Node(new Shape.Goal()); }     
        public GEDataModel createDataModel(XmlNode xml) { 
            // The MODEL text is upper-cased before each comparison, so "softgoal" and "SoftGoal"
            // both give a SoftGoal record. Any other value falls through to null, and callers must
            // handle that null.
            if (xml.item("MODEL").getValue().toUpperCase().compareTo("GOAL") == 0)         return new DataModel(DataModel.Type.Goal); 
            else if (xml.item("MODEL").getValue().toUpperCase().compareTo("SOFTGOAL") == 0) return new DataModel(DataModel.Type.SoftGoal); 
            else if (xml.item("MODEL").getValue().toUpperCase().compareTo("TASK") == 0)     return new DataModel(DataModel.Type.Task); 
            else if (xml.item("MODEL").getValue().toUpperCase().compareTo("RESOURCE") == 0) return new DataModel(DataModel.Type.Resource); 
            return null;
        }
    }

    /**
     * Palette entries for the four service kinds. Each one creates a DataModel of one type, a Node
     * with the matching Shape, and an icon loaded from a resource that sits next to the GEActor
     * class.
     */
    static class ToolModel {
        public static class Goal implements GEToolModel {
            public GEDataModel createData() { return new DataModel(DataModel.Type.Goal); }
            public GEObject createInstance() { return new Node(new Shape.Goal()); }
            public ImageIcon getIcon() { return new ImageIcon(GEActor.class.getResource("s-goal.png"));  }
        }

        public static class SoftGoal implements GEToolModel {
            public GEDataModel createData() { return new DataModel(DataModel.Type.SoftGoal); }
            public GEObject createInstance() { return new Node(new Shape.SoftGoal());  }
            public ImageIcon getIcon() { return new ImageIcon(GEActor.class.getResource("s-softg.png"));  }
        }

        public static class Task implements GEToolModel {
            public GEDataModel createData() { return new DataModel(DataModel.Type.Task); }
            public GEObject createInstance() { return new Node(new Shape.Task()); }
            public ImageIcon getIcon() { return new ImageIcon(GEActor.class.getResource("s-task.png"));  }
        }

        public static class Resource implements GEToolModel {
            public GEDataModel createData() { return new DataModel(DataModel.Type.Resource); }
            public GEObject createInstance() { return new Node(new Shape.Resource());}
            public ImageIcon getIcon() { return new ImageIcon(GEActor.class.getResource("s-res.png")); }
        }
    }


    /**
     * Canvas node for a single service. Position, size, colors and the shape it draws stay here.
     * Caption source, type, operator, owner id and filters live in the shared DataModel m_data.
     */
    public static class Node extends GENode {
        //-----------------------------------------------------------------
        public static ToolModel.Goal TOOLMODEL_GOAL = new ToolModel.Goal();
        public static ToolModel.SoftGoal TOOLMODEL_SOFTGOAL = new ToolModel.SoftGoal();
        public static ToolModel.Task TOOLMODEL_TASK = new ToolModel.Task();
        public static ToolModel.Resource TOOLMODEL_RESOURCE = new ToolModel.Resource();

        //-----------------------------------------------------------------
        protected GENodeShape m_shape = new Shape.Goal(); 
        protected GEOwner m_owner = null;
        /**
         * Connectors registered as compositions. Entries are added through addConnector(r, true)
         * or a relation type change, and removed on disconnect or a change to Contribution. A
         * non-empty list is what makes the node count as decomposed and collapsible.
         */
        protected ArrayList m_compositions = new ArrayList();

        /**
         * m_data stays null until setData runs. Every delegating getter and setter below except
         * setOp dereferences it, so data must be attached before the node is used.
         */
        protected DataModel m_data;

        //-----------------------------------------------------------------
        boolean m_collapsed = false;
        /**
         * Root policy kept as a TriState value. It is saved and reloaded as POTENTIALLY-ROOT, and
         * a missing value loads as 0.
         */
        TriState m_potentially_root = new TriState();
        /**
         * Static, so the configured collapsed color is read only once, when the class is
         * initialised. getFillColor returns it while the node is collapsed.
         */
        static PreferredColor defCollapsedColor = new PreferredColor(GEApp.getConf().shortcuts.defaultCollapsedServiceColor());

        /**
         * Fallback answers for isTop and isLeaf when the data leaves those flags on automatic. The
         * constructor resets both to false, so in practice the fallback answer is false.
         */
        private boolean m_isTop = true;
        private boolean m_isLeaf = true;
        //-------------------------------------------------------------------
        protected boolean m_filtered = false;
    
       //-------------------------------------------------------------------
        // LOCKED RESIZING POLICY IMPLEMENTATION!!!!
        static Dimension s_initDim = new Dimension(95, 60);
        
        //-------------------------------------------------------------------
        public Node(GENodeShape shape) { 
            super();
            m_isTop = false;
            m_isLeaf = false;       
            // The shape object is stored as given, not copied. Changing the type later swaps in a
            // new shape object through setNodeShape.
            m_shape = shape; 
        }

        public GEObject init() { 
            // Returns this so that creation and sizing can be chained in one expression.
            setSize(s_initDim);
            return this; 
        }

        public boolean is(Class cl) {
            // Tests the class of the drawn shape, not DataModel.getType. The type combo in the
            // property panel changes both together, which keeps the two answers in step.
            return cl.isInstance(m_shape);
        }

        public boolean contains(int x, int y) {
            // Filtered and hidden nodes reject hit tests, so clicks at their position go to
            // whatever lies below them.
            if (this.isFiltered()) return false;
            if (this.isVisible() == false) return false; 
            return super.contains(x, y);
        }
        
        /**
         * Always creates a Goal record, whatever shape this node draws.
         */
        public GEDataModel createData() { return new DataModel(DataModel.Type.Goal); }


        //-------------------------------------------------------------------
        // LOCKED RESIZING POLICY IMPLEMENTATION!!!!
        public int getSnapY() { 
            // With resizing locked, the drawn shape is the 95x60 box centred in the bounds, so its
            // south edge lies at height/2 + 30. For a height of 100 that is 50 + 30 = 80 rather
            // than 100.
            if (lockResizing()) return (getHeight() / 2) + (s_initDim.height / 2);  // From Node's 'south' side
            else return getHeight();                                                // From Node's 'south' side too.
        }
        
        //-----------------------------------------------------------------
        public GEDataModel getData() {
            return getService();
        }

        public GEDataModel getDataModel() {
            return getData();
        } 

        public DataModel getService() {
            return m_data;
        }
        
        public void setData(GEDataModel data) { 
            // Reference counting order: the old record loses a reference before the swap and the
            // new one gains one after it. The caption is copied so the label follows the shared
            // record. data must be a non-null DataModel, because of the cast and the getCaption
            // call.
            if (getData() != null) getData().decreaseRefCount();
            m_data = (DataModel)data;
            setCaption(getData().getCaption());
            getData().increaseRefCount();
        }

        /**
         * Stores the TriState object itself, so later changes made through the caller's reference
         * also change this node's policy.
         */
        public void setPotentiallyRoot(TriState s) {
            m_potentially_root = s;
        }

        public void setPotentiallyRoot(int state) {
            m_potentially_root.set(state);
        }

        //----------------------------------------------------------
        public float getInputSat() { return m_data.getInputSat(); }
        public float getInputDen() { return m_data.getInputDen(); }
        public void setInputSat(float val) { m_data.setInputSat(val); }
        public void setInputDen(float val) { m_data.setInputDen(val); }

        public float getSolverSat() { return m_data.getSolverSat(); }
        public float getSolverDen() { return m_data.getSolverDen(); }
        public void setSolverSat(float val) { m_data.setSolverSat(val); }
        public void setSolverDen(float val) { m_data.setSolverDen(val); }

        public void setInputForced(int in) { m_data.setInputForced(in); }
        public int getInputForced() { return m_data.getInputForced(); }
        public void setOp(int new_op){
            // The one setter that tolerates a node without data: the call is simply ignored.
            if(m_data != null)
            m_data.setOp(new_op);
        }

        //----------------------------------------------------------
        public void setType(DataModel.Type type) {
            m_data.setType(type);
        }

        public DataModel.Type getType() {
            return m_data.getType();
        }


        public ArrayList getCompositionConnectors() { return m_compositions; }
        public int getOp() { return m_data.getOp(); }

        public String getOpLabel() {
            // Any operator code other than opOR is labelled AND.
            if (getOp() == opOR) return "OR";                
                return "AND";
        }

        //=========================================================================================================
        public void setTop(int in) {
            m_data.setTop(in);
        }

        public int getTop() {
            return m_data.getTop();
        }


        //========================================================================================================
        public boolean isTop() { 
            // A forced topYES or topNO stored in the data wins. Every other value, including
            // topAUTO, falls back to the m_isTop field.
            if (getTop() == DataModel.topYES) return true;
            if (getTop() == DataModel.topNO) return false;

            return m_isTop;
        }

        public boolean isLeaf() { 
            // inputForceON and inputForceOFF override the computed answer. inputForceDISABLE, the
            // default, falls back to m_isLeaf.
            if (getInputForced() == DataModel.inputForceON) return true;
            if (getInputForced() == DataModel.inputForceOFF) return false;
            return m_isLeaf;
        }


        /**
         * Goes to DataModel.isRoot, which is true when the record has an outgoing contribution or
         * composition.
         */
        public boolean isRoot() { return m_data.isRoot(); }

        //===========================================================================================================
        public boolean isPotentiallyRoot() {
            // Any state other than NO counts, so an undecided TriState still allows the node to
            // act as a root.
            return m_potentially_root.get() != TriState.NO;
        }

        public int getRootPolicy() {
            return m_potentially_root.get();
        }

        //===========================================================================================================

        public boolean isDecomposed() { return m_compositions.size() > 0; }

        //=====================================================================================================
        public boolean isComposer() {
            // True when at least one composition connector of this node has this node as its start
            // end.
            for (int i = 0; i < m_connectors.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector) m_connectors.get(i);
                if (ctn.getData() instanceof GERelation.DataModel.Composition)
                    if (ctn.startg == this)
                        return true;
            }
 
            return false;
        }
        //======================================================================================================
        public boolean isCollapsed() {  return m_collapsed;  }
        //======================================================================================================
        public boolean isDependum()
        {
            // Compares each ternary relation's dependum id with the guid of this node's data. Two
            // nodes that share one DataModel therefore get the same answer.
            for (int i = 0; i < m_connectors.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector) m_connectors.get(i);
                if (ctn.getData() instanceof GERelation.DataModel.Ternary)
                {
                    GERelation.DataModel.Ternary td = (GERelation.DataModel.Ternary) ctn.getData();
                    if (td.getDependumId() == getService().getGuid())
                        return true;
                }
            }

            return false;
       }
        
        
        //======================================================================================================
        public void retargetConnectors()
        {
            // Rebuilds relations after this node has switched to a different DataModel. tset makes
            // sure each ternary relation is orphaned and retargeted only once, even when several
            // connectors of this node belong to it. Every other relation is relinked to its
            // current ends and announced, except connectors marked as copies.
            Set tset = new HashSet();

            for (int i = 0; i < m_connectors.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector) m_connectors.get(i);
                GERelation.DataModel rel = ctn.getRelation();

                if (rel instanceof GERelation.DataModel.Ternary)
                {
                    GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
                    if (tset.contains(ter))
                        continue;
                    
                    // The relation is orphaned before the model retargets it to a relation of the
                    // same class.
                    ter.setOrphan();
                    ctn.getModel().retarget(ctn, ter.getClass());
                    tset.add(rel);
                }
                else if (!ctn.m_copy)
                {
                    rel.link(ctn.startg, ctn.endg);
                    evtConnectorAdded(ctn);
                }
            }
        }
        
        
        //======================================================================================================
        public void removeSelf(boolean transaction) {
            // The owner's node is told about the removal before the base class detaches this node,
            // while the node is still fully linked.
            if (getOwner() != null ) 
            {
                getOwner().getNode().evtNodeRemoved(this);
            }

            super.removeSelf(transaction);
        }

       
        //======================================================================================================
        void collapse() {
            ArrayList derivable_relations = collapse_subtree();

            for (int r = 0; r < derivable_relations.size(); r++)
            {
                try {
                    GERelation.Connector base_ctn = (GERelation.Connector)derivable_relations.get(r);

                    // Follows the m_base_rel chain to its end, so a connector that was derived
                    // from another derived connector still leads back to the original relation.
                    while (base_ctn.m_base_rel != null)
                        base_ctn = base_ctn.m_base_rel;

                    if ((base_ctn.startg != this) && (base_ctn.endg != this))
                    {
                        GERelation.Connector ctn = null;
                        // The owner's node decides the direction: an outgoing base connector gets
                        // this node as its new start, an incoming one gets it as its new end, and
                        // a connector that is neither gets nothing. A null owner raises here and
                        // is caught below.
                        if (getOwner().getNode().isOutgoing(base_ctn))
                            ctn = base_ctn.deriveConnector(this, null);
                        else if (getOwner().getNode().isIncoming(base_ctn))
                            ctn = base_ctn.deriveConnector(null, this);

                        if(ctn != null)
                            ctn.recalcLine();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        //======================================================================================================
        void collapse_old() {
            // Recursively collapses and hides every composition child, asks the owner's node to
            // bypass this node's connectors, and then marks this node as collapsed.
            ArrayList compositions = getCompositionConnectors();

            for (int i = 0; i < compositions.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector)compositions.get(i);
                if (ctn.startg != this) 
                {
                    if (ctn.startg instanceof Node) 
                    {
                        ((Node)ctn.startg).collapse();
                        ctn.startg.setVisible(false, true);
                    }
                }
            }

            if (getOwner() != null)
            {
                for (int i = 0; i < m_connectors.size(); i++)
                    getOwner().getNode().bypassConnectors(this);
            }
        
            m_collapsed = true;
        }

        //======================================================================================================
        ArrayList collapse_subtree() {
            // Walks the composition tree depth first and returns the ternary connectors of this
            // node and of all its descendants. Every visited node is hidden except the starting
            // one, and every visited node, leaves included, is marked collapsed.
            ArrayList compositions = getCompositionConnectors();
            ArrayList derivable_relations = new ArrayList();

            for (int i = 0; i < compositions.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector)compositions.get(i);
                // In a composition the child sits at the start and the parent at the end. A
                // connector that starts at this node points up to its own parent and is skipped.
                if (ctn.startg != this) 
                {
                    if (ctn.startg instanceof Node) 
                    {
                       derivable_relations.addAll(((Node)ctn.startg).collapse_subtree());
                        ctn.startg.setVisible(false, true);
                    }
                }
            }

            if (getOwner() != null)
            {
                for (int i = 0; i < m_connectors.size(); i++)
                {                    
                    GERelation.Connector ctn = (GERelation.Connector)m_connectors.get(i);
                    if(ctn.m_derived_rel == null && ctn.getRelation() instanceof GERelation.DataModel.Ternary )
                    {
                        derivable_relations.add(ctn);
                    }
                }             
            }
           
            m_collapsed = true;
            return derivable_relations;
        }

       //======================================================================================================
        void expand(boolean remove_derived_rel) 
        {
            // Recursively shows the composition children and unlocks every connector of this node.
            // The flag is only passed down the recursion.
            ArrayList compositions = getCompositionConnectors();

            for (int i = 0; i < compositions.size(); i++) {
                GERelation.Connector ctn = (GERelation.Connector)compositions.get(i);
                if (ctn.startg != this) 
                {
                    if (ctn.startg instanceof Node) 
                    {
                        ((Node)ctn.startg).expand(remove_derived_rel);

                        ctn.startg.setVisible(true, true);
                    }
                }
            }

            for (int i = 0; i < m_connectors.size(); i++) 
            {
                 GERelation.Connector ctn = (GERelation.Connector)m_connectors.get(i);

                 ctn.lock(false);
            }

            m_collapsed = false;
        }

        //======================================================================================================
        void expand_subtree() {
            ArrayList deleting_ctns = new ArrayList();

            for (int ci = 0; ci < m_connectors.size(); ci++)
            {
                GERelation.Connector ctn = (GERelation.Connector)m_connectors.get(ci);

                if(ctn.getRelation() instanceof GERelation.DataModel.Composition)
                    continue;
                    
                if(ctn.m_base_rel != null )
                {
                    if(ctn.isLocked() == false) 
                    {
                    }
                    // Every derived non-composition connector is collected here, whatever its lock
                    // state.
                    deleting_ctns.add(ctn); 
                }
            }

            // The rewiring runs over the separate list, so m_connectors is not being walked while
            // connectors are re-ended and removed.
            for (int dr = 0; dr < deleting_ctns.size(); dr++)
            {
                    GERelation.Connector ctn = (GERelation.Connector)deleting_ctns.get(dr);
                    
                    // if head goal of this connector
                    if (ctn.startg == this)
                    {
                        // If the base's recorded head start is this node, this node is an original
                        // end and the connector is left as it is. The continue also skips the
                        // end-goal check below for this connector.
                        if (ctn.m_base_rel.headStartg() == this)
                            continue;
                        // The connector is unlocked only for the duration of the re-ending and
                        // locked again straight after, so it keeps its derived ends until the next
                        // step.
                        ctn.lock(false);
                        ctn.setStartGoal(ctn.m_base_rel.popStartg(), false);
                        ctn.lock(true);
                    }

                    if (ctn.endg == this) 
                    {
                        if (ctn.m_base_rel.headEndg() == this)
                            continue;
                        ctn.lock(false);
                        ctn.setEndGoal(ctn.m_base_rel.popEndg(), false);
                        ctn.lock(true);
                    }

                    if(ctn.startg == ctn.m_base_rel.startg && ctn.endg == ctn.m_base_rel.endg)
                    {
                        GERelation.Connector base_ctn = ctn.m_base_rel;
                        ctn.hook(null);
                        base_ctn.setVisible(true);
                        base_ctn.recalcLine();
                        ctn.removeSelf(false);
                    }
                    else
                    {
                    ctn.recalcLine();
                    }
            }

            // expand subnodes
            ArrayList compositions = getCompositionConnectors();

            // Children are expanded after this node's own connectors are restored. Each child then
            // has its non-derived connectors shown and is made visible itself.
            for (int i = 0; i < compositions.size(); i++) 
            {
                GERelation.Connector comp = (GERelation.Connector)compositions.get(i);
                if (comp.startg != this) 
                {
                    if (comp.startg instanceof Node) 
                    {
                        ((Node)comp.startg).expand_subtree();
                        
                        for (int c = 0; c < comp.startg.m_connectors.size(); c++)
                        {
                            GERelation.Connector child_ctn = (GERelation.Connector)comp.startg.m_connectors.get(c);
                            if(child_ctn.m_derived_rel == null)
                                child_ctn.setVisible(true);
                        }

                        comp.startg.setVisible(true);
                    }
                }
            }

            m_collapsed = false;
        }
  
        //======================================================================================================
        void expand_subtree2() {
            // Drops every derived connector of this node outright, unhooking it first, instead of
            // re-ending it. It then expands the children through expand_subtree and shows them
            // with their non-derived connectors.
            ArrayList deleting_rel = new ArrayList();
           
            for (int i = 0; i < m_connectors.size(); i++)
            {
                GERelation.Connector ctn = (GERelation.Connector)m_connectors.get(i);
                if(ctn.m_base_rel != null)
                {
                    ctn.hook(null);
                    deleting_rel.add(ctn);
                }
            }

            // Removes from the head of the list until the list is empty.
            while(deleting_rel.size() > 0)
            {
                ((GERelation.Connector)deleting_rel.get(0)).removeSelf(false);
                deleting_rel.remove(0);
            }

            ArrayList compositions = getCompositionConnectors();

            for (int i = 0; i < compositions.size(); i++) 
            {
                GERelation.Connector ctn = (GERelation.Connector)compositions.get(i);
                if (ctn.startg != this) 
                {
                    if (ctn.startg instanceof Node) 
                    {
                        ((Node)ctn.startg).expand_subtree();
                        
                        for (int c = 0; c < ctn.startg.m_connectors.size(); c++)
                        {
                            GERelation.Connector child_ctn = (GERelation.Connector)ctn.startg.m_connectors.get(c);
                            if(child_ctn.m_derived_rel == null)
                                child_ctn.setVisible(true);
                        }

                        ctn.startg.setVisible(true);
                    }
                }
            }

            m_collapsed = false;
        }

        //======================================================================================================
        void expand() {
            // The expand entry point used by toggleCollapsed; it runs the re-ending variant,
            // expand_subtree.
            expand_subtree();
        }
        //======================================================================================================
        void expand_old() {
            // Unlocks connectors through expand(true), then expands the owner's node as well, and
            // clears the flag.
            expand(true);

            if (getOwner() != null)     {
                getOwner().getNode().expand();
            }

            m_collapsed = false;
        }

        //======================================================================================================
        public Node getParentNode()
        {
           // Returns the start node of the first entry in m_compositions, cast to Node, or null
           // when the list is empty. Only index 0 is ever examined.
           Node parent = null;
           int i = 0; 

           if (i >= m_compositions.size())  return parent;

           GERelation.Connector ctn = (GERelation.Connector)m_compositions.get(i);
           parent = (Node)ctn.startg;

           return parent;
        }


        public XmlNode createDescriptor() { 
            // Root element NODE with CLASS=SERVICE, the same name ToolClass.getName reports.
            XmlNode nd = new XmlNode("NODE");
            nd.setAttr("CLASS", "SERVICE");

            return nd;
        }

        public XmlNode getDescriptor() { 
            // Adds the shape name, the owner id (only when an owner is set) and the root policy to
            // the base descriptor. Each color is written as the word "auto" or as a packed RGB
            // int.
            XmlNode d = super.getDescriptor();

            d.add("MODEL", m_shape.getName());

            if(m_owner != null) 
                d.add("OWNER", m_owner.getId());

            d.add("POTENTIALLY-ROOT", m_potentially_root.get());

            // color
            if (isForeColorAuto()) d.item("COLOR").item("FOREGROUND").setValue("auto"); 
            else d.item("COLOR").item("FOREGROUND").setValue(getForeColor().getRGB());

            if (isFillColorAuto()) d.item("COLOR").item("BACKGROUND").setValue("auto"); 
            else d.item("COLOR").item("BACKGROUND").setValue(getFillColor().getRGB());

            return d;
        }

        public void setDescriptor(XmlNode d) {

            // The base data is restored first. OWNER defaults to 0, meaning no owner. MODEL is
            // matched case-sensitively here, unlike in ToolClass, and an unrecognised value keeps
            // the current shape.
            super.setDescriptor(d);

            int actor_id = d.item("OWNER").getInt(0);

            if(d.item("MODEL").exists())
            {
                if(d.item("MODEL").getValue().compareTo("Goal") == 0)       setNodeShape(new Shape.Goal());
                if(d.item("MODEL").getValue().compareTo("SoftGoal") == 0)   setNodeShape(new Shape.SoftGoal());
                if(d.item("MODEL").getValue().compareTo("Task") == 0)       setNodeShape(new Shape.Task());
                if(d.item("MODEL").getValue().compareTo("Resource") == 0)   setNodeShape(new Shape.Resource());            
            }

            // The owner can only be resolved if the actor node with that uid is already present in
            // the current view; otherwise the owner stays unset.
            if(actor_id != 0)
            {
                GEGraphEditor view = GEApp.getFrame().vw;
                if(view != null)
                {
                    GEActor.Node n = (GEActor.Node)view.findNodeByUid(actor_id, GEActor.Node.class);
                    if(n != null) 
                    {
                        setOwner(n.getField());
                    }
                }
            }

                
            // A missing value reads as "auto" and selects the default color. Any other value is
            // parsed as an int, falling back to the default color's RGB.
            if (d.item("COLOR").item("FOREGROUND").getValue("auto").compareTo("auto") != 0) 
            {
                setForeColor(new PreferredColor(d.item("COLOR").item("FOREGROUND").getInt(defForeColor.getRGB())));
            } 
            else  
            {
                setForeColor(defForeColor);
            }

            if (d.item("COLOR").item("BACKGROUND").getValue("auto").compareTo("auto") != 0) 
            {
                setFillColor(new PreferredColor(d.item("COLOR").item("BACKGROUND").getInt(defFillColor.getRGB())));
            } 
            else  
            {
                setFillColor(defFillColor);
            }

            m_potentially_root.set(d.item("POTENTIALLY-ROOT").getInt(0));
        }

        //---------------------------------------------------------------------------
        public boolean isFiltered(ModelFilter mf) {
            return m_data.isFiltered(mf);
        }

        public boolean isFiltered() {
            return m_data.isFiltered();
        }

        //---------------------------------------------------------------------------
        public boolean isInput() { return m_data.isInput(); }

        public int getMinimalWidth() { 
            return s_initDim.width; 
        }

        public int getMinimalHeight() {
            return s_initDim.height; 
        }

        /**
         * With resizing locked, the hit shape is the 95x60 box centred in the bounds. For bounds
         * at (10,20) of size 195x160: x = 10+97-47 = 60 and y = 20+80-30 = 70.
         */
        public java.awt.Shape getShape() {
            if(m_lockResizing)
                return m_shape.getShape(getX() + getWidth() / 2 - s_initDim.width / 2, getY() + getHeight() / 2 - s_initDim.height / 2, s_initDim.width, s_initDim.height);
            return m_shape.getShape(getX(), getY(), getWidth(), getHeight());
        }

        public GENodeShape getNodeShape() { return m_shape; }

        public void setNodeShape(GENodeShape sp) { m_shape = sp; }
        
        public Color getFillColor() { 
            // While collapsed, the configured collapsed color replaces any chosen fill, which
            // marks nodes that hide a subtree.
            if(isCollapsed())
                return defCollapsedColor.getColor();
            else
                return super.getFillColor(); 
        }

        public void paint(Graphics g) {
           // Draws in the component's own coordinates, and filtered nodes draw nothing. Sizes are
           // reduced by 1 so the outline stays inside the area. With resizing locked and a width
           // of 195, the box starts at 97-47 = 50.
           if(isFiltered()) return;
                if(lockResizing()) 
                    draw((Graphics2D) g, getWidth() / 2 - s_initDim.width / 2, getHeight() / 2 - s_initDim.height / 2, s_initDim.width - 1, s_initDim.height - 1);
                else
                    draw((Graphics2D) g, 0, 0, getWidth()-1, getHeight()-1);
        }
        
        //============================================================================
        public void setOwner(GEOwner owner) { 
            // Keeps the GEOwner reference for the editor and stores the owner node's data guid in
            // the DataModel, with 0 meaning none. Any exception, such as one from a node without
            // data, is only printed, and the reference set above stays.
            m_owner = owner;

            try {
                if(owner != null)
                    m_data.setOwner(owner.getNode().getData().getGuid());
                else
                    m_data.setOwner(0);
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
            }
        } 

        //============================================================================
        public void evtAddObject(GEObject o) {
            // Events are forwarded to the owner so that it learns about objects added on this node
            // and about the node's own creation.
            if(m_owner != null)
                m_owner.evtAddObject(o);
        }

        public void evtCreated() {
            if(m_owner != null)
                m_owner.evtAddObject(this);
        }
        
        //------------------------------------------------------
        public void evtConnectorRemoved(GERelation.Connector r) {  
                // The connector is dropped from the composition list whether or not it was in it,
                // and then passed on to the base class.
                m_compositions.remove(r); 
                super.evtConnectorRemoved(r);
        }

        //------------------------------------------------------
        public void evtRelationTypeChanged(GERelation.Connector r) {
            // Keeps m_compositions in step with type changes: a composition is added once, a
            // contribution is removed, and any other type leaves the list unchanged.
            if (r.getData() instanceof GERelation.DataModel.Composition)
            {
                if (m_compositions.indexOf(r) < 0)
                    m_compositions.add(r);
            }

            if (r.getData() instanceof GERelation.DataModel.Contribution)
            {
                    m_compositions.remove(r);
            }
        }

        //------------------------------------------------------
        public void evtMouseDragged(MouseEvent e) {
            // After the base class moves the node, the actor field under the node's centre is
            // found. A node whose owner's node is closed never changes owner. Otherwise the node
            // leaves its old owner, and if it is over a new field it is added to it and the field
            // is highlighted in red.
            super.evtMouseDragged(e);

            if(m_owner != null && m_owner.getNode().isClosed()) return;
            GEObject o = (GEObject)getView().getComponentAt(getX() + getWidth() / 2, getY() + getHeight() / 2, GEActor.Field.class);
            if(o == m_owner) return;

            if(m_owner != null) 
            {
                m_owner.setColor(m_owner.getDefaultColor());
                m_owner.remove(this);
            }
            if(o == null) 
            {
             
            } 
            else  
            {

                if(o instanceof GEActor.Field) 
                {
                    GEActor.Field field = (GEActor.Field)o;
                    field.setColor(Color.RED);
                    field.add(this);
                }
            }
        }
        
        //------------------------------------------------------
        public void evtMouseReleased(MouseEvent evt) {
            super.evtMouseReleased(evt);
            // Releasing the mouse restores the default color of the field under the node's centre,
            // ending the drag highlight.
            GEObject o = (GEObject)getView().getComponentAt(getX() + getWidth() / 2, getY() + getHeight() / 2, GEActor.Field.class);
            if (o == null) return;
            ((GEActor.Field)o).setColor(((GEActor.Field)o).getDefaultColor());
        }
        
        //------------------------------------------------------
        public void evtMousePressed(MouseEvent evt) {
            super.evtMousePressed(evt);
            // Pressing the mouse highlights the field under the node's centre in red and repaints
            // it straight away.
            GEObject o = (GEObject)getView().getComponentAt(getX() + getWidth() / 2, getY() + getHeight() / 2, GEActor.Field.class);
            if (o == null) return;

            ((GEActor.Field)o).setColor(Color.RED);
            o.repaint();
        }

               
        public void addFilter(ModelFilter mf, boolean remove) {
            // remove is true when the model is unchecked in the panel, which takes the filter out
            // of this node's data.
            m_data.addFilter(mf, remove);
        }

        //============================================================================   
        public void addConnector(GERelation.Connector r) {
            super.addConnector(r);
        }

        //============================================================================   
        public void addConnector(GERelation.Connector r, boolean comp) {
            // Registers composition connectors locally before handing them to the base class, so
            // the arc drawing and the collapse code can find them.
            if (comp)
                m_compositions.add(r);

            super.addConnector(r, comp);
        }

        //============================================================================   
        protected void draw(Graphics2D g, int x, int y, int w, int h) {
            // Fills the shape and then strokes it. The caption is centred over the whole
            // component, not over the shape area.
            java.awt.Shape s = m_shape.getShape(x, y, w, h);

            g.setColor(getFillColor());
            g.fill(s);
            g.setColor(getForeColor());
            g.draw(s);

            GEPen.drawCenteredText(g, m_attributedString, 0, 0, getWidth(), getHeight());

            FontMetrics f = g.getFontMetrics();

            if (m_compositions.size() > 0)
            {
                // aStart and aEnd start inverted at 180 and 0, so the first visible connector sets
                // both. They then track the smallest and largest angle of the connector lines.
                int aStart = 180; 
                int aEnd = 0; 
                int decomposed = 0;

                for (int i = 0; i < m_compositions.size(); i++) 
                {
                    GERelation.Connector r = (GERelation.Connector)m_compositions.get(i);
                    if(r.isVisible() == false) continue;
                    decomposed++;
                    int a = calcAngle(r.x2, r.y2, r.x1, r.y1);
                    if(a > aEnd) aEnd = a;
                    if(a < aStart) aStart = a;
                }
              

                // The operator is only drawn for two or more visible compositions. With angles 60
                // and 120 the arc starts at 245 degrees and spans 120-60-10 = 50 degrees below the
                // node.
                if(decomposed > 1)
                {     
                    int tw = f.stringWidth(opLabel[getOp()]);
                    // The clip is cleared before the arc and the label are drawn, because both lie
                    // partly below the shape's bottom edge y+h.
                    g.setClip(null);
                    g.drawArc(x + w / 2 - 10, y + h - 10, 20, 20, aStart + 185, aEnd - aStart - 10);
                    g.setColor(colorSEMITRANSPARENT);
                    // A translucent oval twice the label width, centred on the node's middle, is
                    // drawn behind the AND/OR text, whose baseline sits at y+h+25.
                    g.fillOval(x + w / 2 - tw, y + h + 11, tw * 2, 20);         
                    g.setColor(getForeColor());
                    g.drawString(opLabel[getOp()], x + w / 2 - tw / 2, y + h + 25);
                }
            }
        }

         //============================================================================   
        public GEOwner getOwner() { 
            return m_owner; 
        } 

          //============================================================================   
        public PropertyPanel getPropertiesPanel() {   return new PropertiesPanel(this, this).getComponent(); }     

        //============================================================================   
        static class PropertiesPanel extends GENode.PropertiesPanel {
            JComboBox cmbOwner;
            JComboBox cmbType;
            JComboBox cmbOp;

            JButton btnGoal;
            JToggleButton btnCollapse;

            JCheckBox chkStandardTropos;
            JCheckBox chkPermissionTrust;
            JCheckBox chkExecutionTrust;
            JCheckBox chkFuncReq;
            JCheckBox chkTrustMan;

            JCheckBox chkPotentiallyRoot;
            private final Node outerNode;

            //============================
            static class FtTab extends JScrollPane implements ActionListener {
                JComboBox cmbMode;
                private final Node.PropertiesPanel panel;
                
                public FtTab(Node.PropertiesPanel panel) {
                    this.panel = panel;
                    
                    cmbMode = new JComboBox();

                    // The four list editors are created before getDefaultPanel runs, because that
                    // method places them in rows and fills them.
                    m_attributes = new FormalTropos.AttributesPanel();
                    m_creation_props = new FormalTropos.AttributesPanel();
                    m_invar_props = new FormalTropos.AttributesPanel();

                    m_fulfill_props = new FormalTropos.AttributesPanel();

                    getViewport().add(getDefaultPanel());
                }

                FormalTropos.AttributesPanel m_attributes;
                FormalTropos.AttributesPanel m_creation_props;
                FormalTropos.AttributesPanel m_invar_props;
                FormalTropos.AttributesPanel m_fulfill_props;


                JComponent getDefaultPanel() {
                    JPanel pnl;
                    pnl = new JPanel();

                    cmbMode.addItem("achieve");
                    cmbMode.addItem("maintain"); 
                    cmbMode.addItem("achieve&maintain");
                    cmbMode.addItem("avoid");
                    // The combo starts on the stored mode, with "achieve" used when no value is
                    // stored.
                    cmbMode.setSelectedItem(panel.node.getData().getFtProperties().item("mode", true).getString("achieve"));

                    
                    pnl.setLayout(new SpringLayout());
                    Component northc = null;
                    
                    // Each call returns the component just added, and the next row is placed below
                    // it in the SpringLayout.
                    northc = panel.addRowComponent(pnl, "Mode:", cmbMode, northc);
                    
                    northc = panel.addRowComponent(pnl, "Attributes:", m_attributes, northc);
                    northc = panel.addRowComponent(pnl, "Creation-properties:", m_creation_props, northc);
                    northc = panel.addRowComponent(pnl, "Invar-properties:", m_invar_props, northc);
                    
                    northc = panel.addRowComponent(pnl, "Fullfill-properties:", m_fulfill_props, northc);

                    // Each section's child values are loaded into its list editor, with an empty
                    // string for an item that has no value.
                    Set attributes = panel.node.getData().getFtProperties().item("attributes", true).items();
                    for (Iterator it = attributes.iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        m_attributes.add(panel.node.getData().getFtProperties().item("attributes").item(key).getString(""));
                    }

                    Set creations = panel.node.getData().getFtProperties().item("creation-properties", true).items();
                    for (Iterator it = creations.iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        m_creation_props.add(panel.node.getData().getFtProperties().item("creation-properties").item(key).getString(""));
                    }

                    Set invars = panel.node.getData().getFtProperties().item("invar-properties", true).items();
                    for (Iterator it = invars.iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        m_invar_props.add(panel.node.getData().getFtProperties().item("invar-properties").item(key).getString(""));
                    }

                    Set fulfills = panel.node.getData().getFtProperties().item("fulfill-properties", true).items();
                    for (Iterator it = fulfills.iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        m_fulfill_props.add(panel.node.getData().getFtProperties().item("fulfill-properties").item(key).getString(""));
                    }

                    // Listeners are registered only after the lists and the combo are filled, so
                    // the loading above reaches no listener.
                    m_attributes.addActionListener(this);
                    m_creation_props.addActionListener(this);
                    m_invar_props.addActionListener(this);
                    m_fulfill_props.addActionListener(this);

                    cmbMode.addActionListener(this);

                    
                    pnl.setPreferredSize(recalcPreferredSize(pnl));

                    return pnl;
                }
                
                /**
                 * Lays out the panel, then takes the lowest bottom edge of its children as the
                 * height. A child at y=200 with height 40 gives 240. The width is fixed at 100.
                 */
                Dimension recalcPreferredSize(JComponent container) {
                    int maxy = 0;
                
                    container.doLayout();
                    for(int i = 0; i < container.getComponentCount(); i++) {
                        Component c = container.getComponent(i);
                        c.doLayout();
                        int t = c.getY() + c.getHeight();
                        if(t > maxy) maxy = t;
                    }
                    return new Dimension(100, maxy);
                }

                /**
                 * Rebuilds the section belonging to the list that fired. The section is cleared
                 * and its entries re-added under index names, each tagged $xml=item. The list
                 * ["a","b"] becomes properties 0=a and 1=b.
                 */
                public void actionPerformed(ActionEvent evt) {


                    if (evt.getSource() == m_attributes)
                    {        
                       Object[] attributes = m_attributes.getList();

                       panel.node.getData().getFtProperties().item("attributes").clear();

                       for (int i = 0; i < attributes.length; i++)
                           panel.node.getData().getFtProperties().item("attributes").add(new Property(String.valueOf(i), (String)attributes[i])).add(new Property.Attribute("$xml","item"));
                    }

                    if (evt.getSource() == m_creation_props)
                    {
                       Object[] props = m_creation_props.getList();

                       panel.node.getData().getFtProperties().item("creation-properties").clear();

                       for (int i = 0; i < props.length; i++)
                           panel.node.getData().getFtProperties().item("creation-properties").add(new Property(String.valueOf(i), (String)props[i])).add(new Property.Attribute("$xml","item"));
                    }

                    if (evt.getSource() == m_invar_props)
                    {
                       Object[] props = m_invar_props.getList();

                       panel.node.getData().getFtProperties().item("invar-properties").clear();

                       for (int i = 0; i < props.length; i++)
                           panel.node.getData().getFtProperties().item("invar-properties").add(new Property(String.valueOf(i), (String)props[i])).add(new Property.Attribute("$xml","item"));
                    }

                    if (evt.getSource() == m_fulfill_props)
                    {
                       Object[] props = m_fulfill_props.getList();

                       panel.node.getData().getFtProperties().item("fulfill-properties").clear();

                       for (int i = 0; i < props.length; i++)
                           panel.node.getData().getFtProperties().item("fulfill-properties").add(new Property(String.valueOf(i), (String)props[i])).add(new Property.Attribute("$xml","item"));
                    }

                    if (evt.getSource() == cmbMode)
                    {
                        // The combo's selected text becomes the stored mode.
                        panel.node.getData().getFtProperties().item("mode").setValue(((JComboBox)evt.getSource()).getSelectedItem().toString());
                    }
                }
            }
            
            //============================
            public PropertiesPanel(Node outerNode, Node node){
                // Creates the widgets but fills none of them. The filter checkboxes start checked
                // here; getDataPanel then sets their real state.
                super(node);
                this.outerNode = outerNode;
                cmbOwner = new JComboBox();
                cmbType = new JComboBox();
                cmbOp = new JComboBox();
                btnGoal = new JButton("...");
                btnCollapse = new JToggleButton("Collapse", GEApp.loadIcon("shrinkactor.png"));

                chkStandardTropos = new JCheckBox("Standard Tropos model", true);
                chkPermissionTrust = new JCheckBox("Permission trust model", true);
                chkExecutionTrust = new JCheckBox("Execution trust model", true);
                chkFuncReq = new JCheckBox("Functional requirements model", true);
                chkTrustMan = new JCheckBox("Trust management implementation", true);

                chkPotentiallyRoot = new JCheckBox("Can be root");
            }

            //---------------------------------------------------------------------------------
            Container getFtPanel() {
                return new FtTab(this);
            }

            Container getDlPanel() {
                // An empty SpringLayout panel for the Datalog tab.
                JPanel pnl = new JPanel();
                pnl.setLayout(new SpringLayout());
                Component northc = null;

                return pnl;
            }

            //---------------------------------------------------------------------------------
            protected Container getDataPanel() {
                // Builds the data tab: a header with the data guid and a "..." chooser button,
                // then labelled rows for the editable fields. All values are set before any
                // listener is added at the end.
                Node service = (Node)node;                        
                JPanel c = new JPanel();
                Component northc = null;
                c.setLayout(new SpringLayout());

                JPanel jp = new JPanel();
                jp.setLayout(new BorderLayout());
                btnGoal.setPreferredSize(new Dimension(20, 20));
                btnGoal.addActionListener(this);
                jp.add(btnGoal, BorderLayout.EAST);
                jp.add(new JLabel("Service " + service.getData().getGuid()), BorderLayout.WEST);


                northc = addRowComponent(c, jp, northc);
                // The header row is shown in bold.
                northc.setFont(northc.getFont().deriveFont(Font.BOLD));
                northc = addRowComponent(c, new JLabel("Name:"), northc);
                northc = addRowComponent(c, txtCaption, northc);
                northc = addRowComponent(c, new JLabel("Type:"), northc);
                northc = addRowComponent(c, cmbType, northc);

                northc = addRowComponent(c, new JLabel("Composition:"), northc);
                northc = addRowComponent(c, cmbOp, northc);


                northc = addRowComponent(c, new JLabel("Visible in this models:"), northc);
                northc = addRowComponent(c, chkStandardTropos, northc);
                northc = addRowComponent(c, chkPermissionTrust, northc);
                northc = addRowComponent(c, chkExecutionTrust, northc);
                northc = addRowComponent(c, chkFuncReq, northc);
                northc = addRowComponent(c, chkTrustMan, northc);
                northc = addRowComponent(c, btnCollapse, northc);


                txtCaption.setText(node.getCaption());
                // The Type combo preselects the entry that matches the current shape class.
                addComboBoxItem(cmbType, "Goal", 0, node.is(GEService.Shape.Goal.class));
                addComboBoxItem(cmbType, "SoftGoal", 0, node.is(GEService.Shape.SoftGoal.class));
                addComboBoxItem(cmbType, "Task", 0, node.is(GEService.Shape.Task.class));
                addComboBoxItem(cmbType, "Resource", 0, node.is(GEService.Shape.Resource.class));
                addComboBoxItem(cmbOp, "AND", opAND, service.getOp() == opAND);
                addComboBoxItem(cmbOp, "OR", opOR, service.getOp() == opOR);
         
                // A checked box means the model appears in the data's filter list, so the node
                // shows in that model.
                chkStandardTropos.setSelected(((((Node)node).isFiltered(GEDocument.Filter_StandardTropos)==false)));
                chkExecutionTrust.setSelected(((((Node)node).isFiltered(GEDocument.Filter_ExecutionTM)==false)));
                chkPermissionTrust.setSelected(((((Node)node).isFiltered(GEDocument.Filter_PermissionTM)==false)));
                chkFuncReq.setSelected(((((Node)node).isFiltered(GEDocument.Filter_FuncReq)==false)));
                chkTrustMan.setSelected(((((Node)node).isFiltered(GEDocument.Filter_TrustMan)==false)));

                btnCollapse.setSelected(service.isCollapsed());

                // Collapse can only be toggled on an owned node whose owner's node is not itself
                // collapsed.
                if(service.getOwner() != null) 
                {
                    if( service.getOwner().getNode().isCollapsed())
                        btnCollapse.setEnabled(false);
                    else
                        btnCollapse.setEnabled(true);
                }
                else
                    btnCollapse.setEnabled(false);    

                txtCaption.addActionListener(this);
                cmbType.addActionListener(this);
                cmbOp.addActionListener(this);
                chkStandardTropos.addActionListener(this);
                chkExecutionTrust.addActionListener(this);
                chkPermissionTrust.addActionListener(this);
                chkFuncReq.addActionListener(this);
                chkTrustMan.addActionListener(this);
                btnCollapse.addActionListener(this);
                return c;
            }
        
            //---------------------------------------------------------------------------------
            public void addPropertyTabs(JTabbedPane tab) {
                // Tab order: data, then the inherited tabs, then Formal Tropos and Datalog.
                tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-data.png")), getDataPanel(), "Data properties");
                
                super.addPropertyTabs(tab);

                tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-ft.png")), getFtPanel(), "Formal Tropos properties");
                tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-dl.png")), getDlPanel(), "Datalog properties");
            }

            //---------------------------------------------------------------------------------
            public int getEnum(String[] ss, String f) {
                // Linear search. A missing name gives -1, which matches no case in the type
                // switch.
                for(int i = 0; i < ss.length; i++)
                    if(ss[i].compareTo(f) == 0) return i;
                return -1;
            }

            //---------------------------------------------------------------------------------
            public void actionPerformed(ActionEvent e) {
                // The shape and the data type are changed together, so is() and getType stay
                // consistent.
                if(e.getSource() == cmbType) {
                    switch(getEnum(new String[]{"Goal", "SoftGoal", "Task", "Resource"}, ((ComboBoxItem)((JComboBox)e.getSource()).getSelectedItem()).toString())) {
                    case 0: 
                    {
                        Node srv = (Node)node;
                        srv.setNodeShape(new Shape.Goal()); 
                        srv.setType(DataModel.Type.Goal); 
                    } break;

                    case 1: 
                    {
                        Node srv = (Node)node;
                        srv.setNodeShape(new Shape.SoftGoal()); 
                        srv.setType(DataModel.Type.SoftGoal);
                    } break;

                    case 2:         
                    {
                        Node srv = (Node)node;
                        srv.setNodeShape(new Shape.Task());
                        srv.setType(DataModel.Type.Task);
                    } break;

                    case 3:             
                    {
                        Node srv = (Node)node;
                        srv.setNodeShape(new Shape.Resource()); 
                        srv.setType(DataModel.Type.Resource);
                    } break;
                    }
                }

                if(e.getSource() == txtCaption) {}
                if(e.getSource() == cmbOp) { 
                        ((Node)node).setOp(((ComboBoxItem)((JComboBox)e.getSource()).getSelectedItem()).toInt()); 
                        // The parent is repainted because the operator label is drawn below the
                        // node's own bounds.
                        node.getParent().repaint();
                }
                if(e.getSource() == cmbFillColor) {
                    int val = ((ComboBoxItem)((JComboBox)e.getSource()).getSelectedItem()).toInt();
                    // Index 0 of a color combo selects the default color instead of the item's
                    // value.
                    if(((JComboBox)e.getSource()).getSelectedIndex() == 0) ((Node)node).setFillColor(defFillColor);
                    else 
                        ((Node)node).setFillColor(new Color(val));
                }
                if(e.getSource() == cmbForeColor) {
                    int val = ((ComboBoxItem)((JComboBox)e.getSource()).getSelectedItem()).toInt();
                    if(((JComboBox)e.getSource()).getSelectedIndex() == 0) ((Node)node).setForeColor(defForeColor);
                    else 
                        ((Node)node).setForeColor(new Color(val));
                }

                if(e.getSource() == btnGoal) {
                    String str = new GEServiceChooser(GEApp.getFrame(), GEService.DataModel.class).chooseGoal(node);

                    // A blank result cancels. "[own]" gives this node its own copy of shared data;
                    // a refcount below 2 means no other node uses the data, so nothing is done.
                    if(str.trim().length() < 1) return;
                    if(str.trim().equals("[own]")){
                        if(((Node)node).getData().getRefCount() < 2) return;
                        DataModel newg = (DataModel)node.getData().duplicate();
                        
                        // duplicate keeps the guid, so the copy gets a fresh id and a unique
                        // caption before it is attached and added to the document.
                        newg.setGuid(UID.pop());
                        newg.setCaption(GEApp.getDocument().createUniqueCaption(newg.getCaption()));
                        
                        
                        ((Node)node).setData(newg);
                        GEApp.getDocument().add(newg);
                        ((Node)node).retargetConnectors();
                        node.repaint();
                        GEApp.getFrame().setPropView(node.getPropertiesPanel());
                        return;
                    }

                    // Otherwise the caption names an existing record to share. setData lowers the
                    // old record's count, and a record left with 0, for example 1 dropping to 0,
                    // is removed from the document.
                    DataModel g = (DataModel)GEApp.getDocument().findNodeByCaption(str.trim());
                    
                    if(g == null) return;
                    
                    DataModel oldg = ((Node)node).getService(); 
                    node.setData(g);
                    if(oldg.getRefCount() < 1) 
                        GEApp.getDocument().remove(oldg);

                    ((Node)node).retargetConnectors();

                    node.repaint();
                    GEApp.getFrame().setPropView(node.getPropertiesPanel());
                }

                // remove is true when the box is unchecked, which hides the node in that model.
                if(e.getSource() == chkStandardTropos) 
                {
                    ((Node)node).addFilter(GEDocument.Filter_StandardTropos, !chkStandardTropos.isSelected());
                }

                if(e.getSource() == chkPermissionTrust) 
                {
                    ((Node)node).addFilter(GEDocument.Filter_PermissionTM, !chkPermissionTrust.isSelected());
                }

                if(e.getSource() == chkExecutionTrust) 
                {
                    ((Node)node).addFilter(GEDocument.Filter_ExecutionTM, !chkExecutionTrust.isSelected());
                }

                 if(e.getSource() == chkFuncReq) 
                {
                    ((Node)node).addFilter(GEDocument.Filter_FuncReq, !chkFuncReq.isSelected());
                }

                if(e.getSource() == chkTrustMan) 
                {
                    ((Node)node).addFilter(GEDocument.Filter_TrustMan, !chkTrustMan.isSelected());
                }

                if(e.getSource() == btnCollapse) 
                {
                    Node service = ((Node)node);
        
                    // Only decomposed nodes can collapse. The toggle is always reset to the real
                    // collapsed state, so it does not stay pressed after the alert.
                    if(service.m_compositions.size() < 1)
                        GEApp.alert("This service is not decomposed and cannot be collapsed");
                    else
                        toggleCollapsed(service);

                    ((JToggleButton)e.getSource()).setSelected(service.isCollapsed());
                }

                // The event is then passed to the base panel for the controls it owns.
                super.actionPerformed(e);
            }

            //---------------------------------------------------------------------------------
            public void focusLost(FocusEvent evt) {
                super.focusLost(evt);
            }
           
            /**
             * Switches between collapse and expand based on the current flag.
             */
            void toggleCollapsed(Node service)
            {
                
                if((service).isCollapsed())
                    service.expand();
                else
                    service.collapse();
                
            }

        }

        //===========================================================
    }


    //===========================================================
    public static class DataModel extends GENode.DefaultDataModel {
        //-------------------------------------------------------------------------------------------
        public static class Type {
            /**
             * The four shared instances are compared with ==, for example in getToolModel, so only
             * these objects select a tool model. m_name is the MODEL text saved in descriptors.
             */
            static Type Goal = new Type("Goal");
            static Type SoftGoal = new Type("SoftGoal");
            static Type Task = new Type("Task");
            static Type Resource = new Type("Resource");

            String m_name = "";

            public Type(String s) { m_name = s; }
        }

        //-------------------------------------------------------------------------------------------
        private Type m_type;
        /**
         * m_owner holds the owner node's data guid, with 0 meaning none. m_inputForced takes the
         * inputForce codes and m_top the top codes below.
         */
        private int m_op;
        private int m_owner = 0; 
        private int m_inputForced = inputForceDISABLE;
        private int m_top;

        private float input_sat;
        private float input_den;
        private float solver_sat;
        private float solver_den;

        private boolean m_input = false;

        public static final int inputForceDISABLE = 0;            
        public static final int inputForceON = 1;
        public static final int inputForceOFF = 2;

        public static final int topAUTO = 0;            
        public static final int topYES = 1;
        public static final int topNO = 2;        

        //-------------------------------------------------------------------------------------------
        public DataModel(Type type) { 
            // New data belongs to all five models, so it is visible everywhere. Its Formal Tropos
            // properties start with mode "achieve" and three empty lists.
            super();

            m_modelFilters.add(GEDocument.Filter_StandardTropos);
            m_modelFilters.add(GEDocument.Filter_PermissionTM);
            m_modelFilters.add(GEDocument.Filter_ExecutionTM);
            m_modelFilters.add(GEDocument.Filter_FuncReq);
            m_modelFilters.add(GEDocument.Filter_TrustMan);

            m_ftprop.add(new Property("mode", "achieve"));
            m_ftprop.add(new Property("attributes", ""));
            m_ftprop.add(new Property("creation-properties", ""));
            m_ftprop.add(new Property("invar-properties", ""));

            m_type = type;
        }

        /**
         * Maps the type instance to its shared tool model, or null for any other instance.
         */
        public GEToolModel getToolModel() {
            if(getType() == Type.Goal)      return Node.TOOLMODEL_GOAL;
            if(getType() == Type.SoftGoal)  return Node.TOOLMODEL_SOFTGOAL;
            if(getType() == Type.Task)      return Node.TOOLMODEL_TASK;
            if(getType() == Type.Resource)  return Node.TOOLMODEL_RESOURCE;
            return null;
        }

        //-------------------------------------------------------------------------------------------
        public boolean isFiltered(ModelFilter mf) { 
            // The data counts as filtered out of mf when mf is not in its model list.
            return (m_modelFilters.contains(mf) == false); 
        }

        //-------------------------------------------------------------------------------------------
        public boolean isFiltered() {
            // An active filter is a model hidden from the Models menu. Fast path: when every
            // installed filter is active, nothing is hidden. Otherwise the node is hidden only if
            // all the models it belongs to are; one shown model is enough to keep it visible.
            if(GEDocument.getInstalledFiltersCount() == GEApp.getDocument().getActiveFiltersCount()) return false;
            for(int i = 0; i < m_modelFilters.size(); i++) 
                if(GEApp.getDocument().isFilterActive((ModelFilter)m_modelFilters.get(i)) == false) return false;
            return true;
        }
        
        public ArrayList getContributionRelations() {
            // Finds the workspace node that shows this data. An empty list is returned when that
            // node holds other data or has no connectors; otherwise the relations of its
            // contribution connectors are collected.
            GENode node = (GENode)GEApp.getWorkspace().findObjectByData(this);

            if(node.getData() == null) return new ArrayList();
            if(node.getData().getGuid() != getGuid()) return new ArrayList();
            if(node.getConnectors().size() < 1) return new ArrayList();

            ArrayList list = new ArrayList();
            GERelation.DataModel rel = new GERelation.DataModel();
            for(int i = 0; i < node.getConnectors().size(); i++) {
                GERelation.Connector ctn = node.getConnector(i);
                if(ctn.getData() instanceof GERelation.DataModel.Contribution)
                    list.add(ctn.getRelation());
            }
            return list;
        }

        public ArrayList getCompositionRelations() {
            return getRelations(GERelation.DataModel.Composition.class);
        }

        /**
         * m_relations holds Integer ids resolved through the document. Ids that resolve to nothing
         * are pruned in place, and i-- revisits the index: with [5,7,9] and 7 missing, index 1
         * then holds 9.
         */
        public ArrayList getRelations(Class cls) {
            ArrayList list = new ArrayList();
            for(int i = 0; i < m_relations.size(); i++) {
                Integer rid = (Integer)m_relations.get(i);
                GERelation.DataModel dm = (GERelation.DataModel)GEApp.getDocument().findGoalByUid(rid.intValue());
                if(dm == null) {
                    // rid is an Integer, so remove(Object) applies and the first equal element is
                    // removed, not the element at that index.
                    m_relations.remove(rid);
                    i--;
                } else if(cls.isInstance(dm)) 
                    list.add(dm);
            }

            return list;
        }
        
        public XmlNode createDescriptor() { 
            // Element SERVICE with the guid as its ID attribute.
            XmlNode nd = new XmlNode("SERVICE");
            nd.setAttr("ID", String.valueOf(getGuid()));
            return nd;
        }

        public XmlNode getDescriptor() {
            XmlNode d = createDescriptor();
            
            // Every operator code other than opAND is written as OR. The model list is written as
            // names under MODELS-VISIBILITY when it is non-empty.
            d.add("MODEL", m_type.m_name);
            d.add("CAPTION", getCaption());

            d.add("DECOMPOSITION", (getOp() == opAND ? "AND" : "OR"));
            d.add(saveFtProperties());
            d.add(saveDlProperties());
            

            if(m_modelFilters.size() > 0)
            {
                XmlNode fn = d.add(new XmlNode("MODELS-VISIBILITY"));
                for(int i = 0; i < m_modelFilters.size(); i++) 
                {
                    ModelFilter mf = (ModelFilter)m_modelFilters.get(i);
                    fn.add("MODEL", mf.getName());
                }
                return d;
            }
            else 
                return d;
        }

        public void setDescriptor(XmlNode nd) {
            // ID must be present and numeric, or parseInt throws.
            setGuid(Integer.parseInt(nd.getAttr("ID")));
            setCaption(nd.item("CAPTION").getValue());
           

            // A numeric OP item takes precedence. Otherwise DECOMPOSITION is compared
            // case-insensitively, so "or" gives opOR. Anything else, or no item at all, gives
            // opAND.
            if(nd.item("OP").exists()) {
                setOp(nd.item("OP").getInt(0));
            } else if (nd.item("DECOMPOSITION").exists()) {
                if (nd.item("DECOMPOSITION").getValue("AND").toUpperCase().compareTo("OR") == 0) 
                    setOp(opOR);
                else 
                    setOp(opAND);
            }
            else setOp(opAND);         


            // Missing items read as 0, which for TOP means topAUTO.
            setInputSat(nd.item("SAT").getFloat(0));
            setInputDen(nd.item("DEN").getFloat(0));
            setTop(nd.item("TOP").getInt(0));

            m_ftprop = loadProp(nd.item("FT", true));
            m_dlprop = loadProp(nd.item("DL", true));


            // MODELS-VISIBILITY is preferred; EXCLUDEDMODELS is read into the same list in the
            // same way. With neither present, the constructor's five models remain.
            String vis_mod = "";
            if(nd.item("MODELS-VISIBILITY").exists())             
                vis_mod = "MODELS-VISIBILITY";
            else
                vis_mod = "EXCLUDEDMODELS";

            if(nd.item(vis_mod).exists()) {
                int nm = nd.item(vis_mod).getChildCount("MODEL");
                
                // The list is cleared first, so only the recognised names read below remain;
                // unknown names are ignored.
                m_modelFilters.clear();

                for(int i = 0; i < nm; i++) {
                    String s = nd.item(vis_mod).item("MODEL", i).getValue();

                    if(s.compareTo("StandardTropos") == 0) m_modelFilters.add(GEDocument.Filter_StandardTropos);
                    if(s.compareTo("PermissionTrust") == 0) m_modelFilters.add(GEDocument.Filter_PermissionTM);
                    if(s.compareTo("ExecutionTrust") == 0) m_modelFilters.add(GEDocument.Filter_ExecutionTM);                 
                    if(s.compareTo("FunctionalRequirements") == 0) m_modelFilters.add(GEDocument.Filter_FuncReq);
                    if(s.compareTo("TrustManagement") == 0) m_modelFilters.add(GEDocument.Filter_TrustMan);
                }
            } 
        }

        //-------------------------------------------------------------------------------------------
        public void addRefCount() { increaseRefCount(); }

        //-------------------------------------------------------------------------------------------
        public void setType(Type type) { m_type = type; }
        public Type getType() { return m_type; }
        public boolean isInput() { return m_input; }


        //-------------------------------------------------------------------------------------------
        public void setTop(int in) { m_top = in; }
        public int getTop() { return m_top; }

        //-------------------------------------------------------------------------------------------
        public boolean isTop() { 
            // Forced values win; topAUTO and any other value fall back to isRoot.
            if (getTop() == topNO) return false;
            if (getTop() == topYES) return true;
            return isRoot() ;
        } 

        //-------------------------------------------------------------------------------------------
        public boolean isRoot() { 
            // A root here is a record with at least one outgoing relation.
            return this.hasOutgoingRelations();
        }

        /**
         * Outgoing means a contribution that starts at this record, or a composition that ends at
         * it, since a composition's parent sits at the end. Relations with a null end are skipped.
         */
        public boolean hasOutgoingRelations()
        {
            ArrayList al = getContributionRelations(); 
            if(al != null)
            {
                for(int j = 0; j < al.size(); j++) 
                {
                    GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                  
                    if (r.getStartGoal() == null) continue;
                    if (getGuid() == r.getStartGoal().getGuid()) return true;
                }
            }

            al = getCompositionRelations();
            if (al != null)
            {
                for(int j = 0; j < al.size(); j++) {
                    GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                    if (r instanceof GERelation.DataModel.Composition == false) continue;
                    if (r.getEndGoal() == null) continue;
                    if (getGuid() == r.getEndGoal().getGuid()) return true;
                }
                return false;
            }

            return false; 
        }

        /**
         * Applies the same two tests as hasOutgoingRelations with inverted results: false as soon
         * as an outgoing relation is found.
         */
        public boolean hasNoOutgoingRelations()
        {
            ArrayList al = getContributionRelations(); 
            if(al != null)
            {
                for(int j = 0; j < al.size(); j++) 
                {
                    GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                    if(getGuid() == r.getStartGoal().getGuid())
                        return false;
                }
            }

            al = getCompositionRelations();
            if( al != null)
            {
                for(int j = 0; j < al.size(); j++) 
                {
                    GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                    if( r.getEndGoal() != null && getGuid() == r.getEndGoal().getGuid())
                        return  false;
                }
                return true;
            }

            return true;
        }

        //-------------------------------------------------------------------------------------------
        public boolean hasIncomingRelations() { 
            // Incoming means a contribution that ends here, or a composition that starts here,
            // which makes this record a child.
            ArrayList al = getContributionRelations(); 
            if(al != null)
                for(int j = 0; j < al.size(); j++) 
                {
                  GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                  if (r.getEndGoal() == null) continue;
                  if(getGuid() == r.getEndGoal().getGuid()) return true;
                }

            // The else below pairs with "if (al != null)", so a null composition list returns
            // false right away.
            al = getCompositionRelations();
            if (al != null)
                for(int j = 0; j < al.size(); j++) 
                {
                    GERelation.DataModel r = (GERelation.DataModel)al.get(j);
                    if (r.getStartGoal() == null) continue;
                    if(getGuid() == r.getStartGoal().getGuid()) return true;
                }
            else
                 return false;

            return false; 
        }

        //-------------------------------------------------------------------------------------------
        public boolean isLeaf() { 
            // A leaf is a record with no incoming relation, so a goal that is decomposed into
            // children is not a leaf.
            return ! this.hasIncomingRelations(); 
        }

        //-------------------------------------------------------------------------------------------
        public void setInputForced(int in) { m_inputForced = in; }

        //-------------------------------------------------------------------------------------------
        public int getInputForced() { return m_inputForced; }

        //-------------------------------------------------------------------------------------------
        public void setInput(boolean b) { 
            m_input = b; 
        }

        //-------------------------------------------------------------------------------------------
        public int getOwner() { return m_owner; }

        //-------------------------------------------------------------------------------------------
        public void setOwner(int id) { 
            m_owner = id; 
        }
        
        //-------------------------------------------------------------------------------------------
        public boolean isOwned() { return m_owner != 0; }

        //-------------------------------------------------------------------------------------------
        public int getOp() { return m_op; }

        //-------------------------------------------------------------------------------------------
        public void setOp(int new_op){ m_op = new_op; }

        //-------------------------------------------------------------------------------------------
        public float getInputSat() { return input_sat; }
        public float getInputDen() { return input_den; }
        public void setInputSat(float val) { input_sat = val; }
        public void setInputDen(float val) { input_den = val; }

        //-------------------------------------------------------------------------------------------
        public float getSolverSat() { return solver_sat; }
        public float getSolverDen() { return solver_den; }
        public void setSolverSat(float val) { solver_sat = val; }
        public void setSolverDen(float val) { solver_den = val; }

        //-------------------------------------------------------------------------------------------
        public GEDataModel duplicate() {
            // Copies type, caption, operator, input flag and guid; filters and Formal Tropos
            // properties come from the constructor defaults. Because the guid is copied, callers
            // must assign a new one, as the "[own]" branch does.
            DataModel g = new DataModel(m_type);

            g.setCaption(getCaption());
            g.setOp(getOp());
            g.setInput(isInput());
            g.setGuid(getGuid());

            return g;
        }
    }

    //==========================================================================
    // Node shapes
    //==========================================================================
    public static class Shape {
        /**
         * Rounded rectangle whose corner arc diameter equals the height, so both ends are
         * semicircles: at 95x60 the corner radius is 30.
         */
        public static class Goal implements GENodeShape {

            java.awt.Shape m_cachedShape = createShape(0, 0, 100, 30);
            Rectangle m_cachedRect; 

            java.awt.Shape createShape(int x, int y, int w, int h){
                return new RoundRectangle2D.Float(x, y, w, h, h, h);
            }

            public java.awt.Shape getShape(Rectangle d) { return getShape(d.x, d.y, d.width, d.height); }

            public java.awt.Shape getShape(int x, int y, int w, int h) {
                return new RoundRectangle2D.Float(x, y, w, h, h, h);
            }

            /**
             * Empty; Node.draw strokes the shape returned by getShape instead.
             */
            public void draw(Graphics2D g, int x, int y, int w, int h) {}

            public String getName() { return "Goal"; }
        }

        public static class SoftGoal implements GENodeShape {
            java.awt.Shape m_cachedShape = createShape(0, 0, 100, 50);
            Rectangle m_cachedRect; 

            /**
             * Pen position shared by all SoftGoal instances. startShape sets it, and each
             * appendPoints call moves it to the end point it was given.
             */
            static float lastx, lasty;

            /**
             * No moveTo is issued here. The first append with connect=true on the still-empty path
             * starts the path at that curve's first point.
             */
            void startShape(GeneralPath path, int xp, int yp){
                lastx = xp;
                lasty = yp;
            }

            /**
             * Appends two quadratic curves: from the pen through control (x1,y1) to the midpoint
             * of (x1,y1)-(x2,y2), then through (x2,y2) to the end point. From pen (9,30) with
             * (0,15) and (15,0), the midpoint is (7,7).
             */
            void appendPoints(GeneralPath path, int x1, int y1, int x2, int y2, int xend, int yend){
                path.append(new QuadCurve2D.Float(lastx, lasty, x1, y1, x1+(x2-x1)/2, y1+(y2-y1)/2), true);
                path.append(new QuadCurve2D.Float(x1+(x2-x1)/2, y1+(y2-y1)/2, x2, y2, xend, yend), true);
                lastx = xend;
                lasty = yend;
            }

            java.awt.Shape createShape(int x, int y, int w, int h) {
                GeneralPath path = new GeneralPath();

                // Six lobes drawn clockwise from a left point back to that point, using integer
                // division. At 95x60 the path starts at (9,30) and the first lobe ends at (31,10).
                startShape(path, x + w/10, y + h/2);
                appendPoints(path, x, y + h/4, x + w/6, y, x + w/3, y + h/6);
                appendPoints(path, x + w/3, y, x + 2*(w/3), y, x + 2*(w/3), y + h/6);
                appendPoints(path, x + 5*(w/6), y, x + w, y + h/4, x + 9*(w/10), y + h/2);
                appendPoints(path, x + w, y + 3*(h/4), x + 5*(w/6), y + h, x + 2*(w/3), y + 5*(h/6));
                appendPoints(path, x + 2*(w/3), y + h, x + w/3, y + h, x + w/3, y + 5*(h/6));
                appendPoints(path, x + w/6, y + h, x, y + 3*(h/4), x + w/10, y + h/2);            

                return path;
            }

            /**
             * This overload also stores the result in m_cachedShape; the int overload only builds
             * it.
             */
            public java.awt.Shape getShape(Rectangle d) { 
                m_cachedShape = createShape(d.x, d.y, d.width, d.height);
                return m_cachedShape; 
            }

            public java.awt.Shape getShape(int x, int y, int w, int h) { 

                return createShape(x, y, w, h);
            }

            public void draw(Graphics2D g, int x, int y, int w, int h) {
                // Two elliptical arcs over the upper and lower two-thirds of the box, each
                // sweeping 240 degrees, from 330 and from 150.
                g.drawArc(x + 1, y + 1, w - 1, 2 * (h / 3) - 1, (330), (240));
                g.drawArc(x + 1, y + h / 3 + 1, w - 1, 2*(h / 3) - 1, (150), (240));
            }

            public String getName() { return "SoftGoal"; }
        }

        public static class Task implements GENodeShape {
            public java.awt.Shape getShape(Rectangle d) { return getShape(d.x, d.y, d.width, d.height); }

            public java.awt.Shape getShape(int x, int y, int w, int h) {
                // Hexagon with pointed left and right ends. Only the first six vertices are used,
                // and the polygon closes itself. At 95x60:
                // (0,30),(23,0),(69,0),(95,30),(69,60),(23,60).
                return new Polygon(new int[]{x, x + w / 4, x + 3 * (w/4), x + w, x + 3 * (w/4), x + w / 4, x}, 
                                   new int[]{y + h / 2, y, y, y + h/2, y + h, y + h, y + h / 2}, 6);
            }

            public void draw(Graphics2D g, int x, int y, int w, int h) {
                // Draws the same hexagon edges as separate lines.
                g.drawLine(x + w / 4, y, x + 3 * (w/4), y);
                g.drawLine(x, y + h / 2, x + w / 4, y);
                g.drawLine(x, y + h / 2, x + w / 4, y + h);
                g.drawLine(x + w / 4, y + h, x + 3 * (w/4), y + h);
                g.drawLine(x + 3 * (w/4), y, x + w, y + h / 2);
                g.drawLine(x + 3 * (w/4), y + h, x + w, y + h / 2);
            }

            public String getName() { return "Task"; }
        }

        public static class Resource implements GENodeShape {
            public java.awt.Shape getShape(Rectangle d) { return getShape(d.x, d.y, d.width, d.height); }

            public java.awt.Shape getShape(int x, int y, int w, int h) {
                // Plain rectangle exactly covering the bounds.
                return new Rectangle(x, y, w, h);
            }
            public void draw(Graphics2D g, int x, int y, int w, int h) {
                // drawRect covers w+1 by h+1 pixels, which is why Node.paint passes sizes reduced
                // by one.
                g.drawRect(x, y, w, h);
            }

            public String getName() { return "Resource"; }
        }
    }
}
