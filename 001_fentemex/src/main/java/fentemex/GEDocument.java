/*
 * Holds a goal-model document made of named graphs, each paired with its own GEScenario of data
 * models, and keeps one graph selected whose scenario receives the add, remove, lookup and
 * enumeration calls. Graphs live in a TreeMap keyed by name, so listing, saving and the fallback
 * selection all follow sorted name order. open() parses the file with an entity-restricted DOM
 * parser, reads the root's version attribute and hands the tree to a matching Version_* loader,
 * which rebuilds the graphs and loads the selected one into the application workspace; save()
 * writes the 5.2 layout with every graph plus each registered Element. doSnapshot derives a new
 * graph that keeps one actor and only the nodes tied to it. The class also tracks active
 * ModelFilters and a static registry of ToolClass factories.
 */
package fentemex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GEDocument {

    /**
     * Registered Element handlers: addElement stores them by name, save() walks them by position,
     * and the 5.1 and 5.2 loaders look them up by a root child's tag, so a handler's read is only
     * called when its registration name equals that tag.
     */
    ListMap m_elements = new ListMap();

    /**
     * Current file
     */
    protected File m_file = new File("new.goal");

    /**
     * Current Scenario
     */
    GEScenario m_scenario = null;
    /**
     * Current Graph Name
     */
    String m_graphName = new String("");
    /**
     * Graphs by name
     */
    TreeMap m_graphs = new TreeMap();
    /**
     * Standard Tropos
     */
    public static final ModelFilter Filter_StandardTropos = createFilter(new ModelFilter("StandardTropos"));
    /**
     * Permission & Trust
     */
    public static final ModelFilter Filter_PermissionTM = createFilter(new ModelFilter("PermissionTrust"));
    /**
     * Execution & Trust
     */
    public static final ModelFilter Filter_ExecutionTM = createFilter(new ModelFilter("ExecutionTrust"));
    /**
     * Functional Requirements
     */
    public static final ModelFilter Filter_FuncReq = createFilter(new ModelFilter("FunctionalRequirements"));
    /**
     * Trust Management
     */
    public static final ModelFilter Filter_TrustMan = createFilter(new ModelFilter("TrustManagement"));
    /**
     * Possible filters
     */
    static protected ArrayList s_installedFilters = new ArrayList(); //ModelFilter
    /**
     * Active filters
     */
    protected ArrayList m_filters = new ArrayList(); //ModelFilter

    /**
     * ToolClass factories keyed by getName(), shared by every document instance; a later
     * registration under the same name replaces the earlier one.
     */
    static protected TreeMap s_toolClasses = new TreeMap();

    /**
     * The name given here is what the 5.1 and 5.2 loaders compare with each root child's tag
     * before calling read.
     */
    void addElement(String name, Element elm) {

        m_elements.put(name, elm);

    }

    /**
     * Returns its argument unchanged; the filter constants above are built through it during class
     * initialization.
     */
    protected static ModelFilter createFilter(ModelFilter mf) {
        return mf;
    }

    /**
     * Reads the static counter kept by ModelFilter, not the size of s_installedFilters.
     */
    public static int getInstalledFiltersCount() {
        return ModelFilter.count;
    }

    /**
     * Returns the descriptor the data model builds for itself; the document adds nothing to it.
     */
    public XmlNode createXmlSchema(GEDataModel data) {
        return data.getDescriptor();
    }

    /**
     * Parses file into an XmlNode built from the DOM document's first child node. Any parse or I/O
     * failure yields null with no message, and open() then does nothing. UID.clear() runs before
     * parsing, even when the parse then fails.
     */
    XmlNode createXmlTree(File file) {
        Document document = null;
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;

        UID.clear();

        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(file.getPath());
        } catch (Exception e) {
            return null;
        }

        return new XmlNode(document.getChildNodes().item(0), true);
    }

    /**
     * Builds a MODEL node with descriptors of the current scenario's relations, then services,
     * then actors; this order differs from save(File, GEGraph), which writes actors first. Each
     * loop condition calls its enum method again, so the scenario is re-queried on every pass.
     */
    public XmlNode createXmlSchema() {
        XmlNode xml = new XmlNode("MODEL");
        for (int r = 0; r < enumRelations().size(); r++) {
            GERelation.DataModel rel = (GERelation.DataModel) enumRelations().get(r);
            xml.add(rel.getDescriptor());
        }
        for (int r = 0; r < enumServices().size(); r++) {
            GEService.DataModel srv = (GEService.DataModel) enumServices().get(r);
            xml.add(srv.getDescriptor());
        }
        for (int r = 0; r < enumActors().size(); r++) {
            GEActor.DataModel act = (GEActor.DataModel) enumActors().get(r);
            xml.add(act.getDescriptor());
        }
        return xml;
    }

    public XmlNode getXml() {
        return getScenario().getXml();
    }

    /**
     * Creates a new graph from the selected one that keeps base_actor and only the nodes tied to
     * it, then makes it the selected graph shown in the workspace. A cancelled or empty name
     * aborts; an existing name asks for confirmation, and accepting replaces that graph because
     * addGraph puts the new one under the same key.
     */
    public void doSnapshot(GEActor.Node base_actor) {
        String new_name = JOptionPane.showInputDialog(GEApp.getFrame(), "New graph name", base_actor.getCaption());
        if (new_name == null) {
            return;
        }
        if (new_name.length() == 0) {
            return;
        }

        GEGraph new_graph = getGraph(new_name);
        if (new_graph != null) { // exists

            // Any answer other than NO_OPTION or CANCEL_OPTION goes ahead with the overwrite.
            switch (GEApp.showConfirmDialog("A graph called '" + new_name + "' already exists in this document. Do you want to overwrite it?", "Do snapshot?")) {
                case JOptionPane.NO_OPTION:
                case JOptionPane.CANCEL_OPTION:
                    return;
            }
        }

        // The current view is saved into the old graph before any actor is expanded, so the old
        // graph keeps its collapsed layout.
        GEGraph old_graph = getGraph();
        old_graph.save(GEApp.getFrame().vw);

        // Every actor is expanded before the copy is made, so the view saved into the new graph
        // below holds the expanded state.
        ArrayList actors = GEApp.getWorkspace().enumObjects(GEActor.Node.class);
        for (int i = 0; i < actors.size(); i++) {
            GEActor.Node act = (GEActor.Node) actors.get(i);
            act.expand();
        }

        // createGraph(XmlNode) reads the GRAPH and SCENARIO children of the old graph's XML and
        // picks a free name, which setName then replaces with the user's choice; the name must be
        // set before addGraph, which keys by name.
        new_graph = createGraph(old_graph.getXml());
        new_graph.save(GEApp.getFrame().vw);
        new_graph.setName(new_name);
        selectGraph(addGraph(new_graph));

        // The workspace is rebuilt from the new graph, so the nodes found below are its copies,
        // not the old graph's nodes; base_actor is used only for its id.
        GEApp.getWorkspace().removeAll();
        new_graph.load(GEApp.getWorkspace());

        // The copy of the base actor is matched by id; if none is found the snapshot stops after
        // the new graph has already been added and selected.
        GEActor.Node actor = (GEActor.Node) GEApp.getWorkspace().findNodeByUid(base_actor.getId(), GEActor.Node.class);
        if (actor == null) {
            GEApp.alert("Error while creating shortcut.\nActor cannot be null");
            return;
        }

        ArrayList deleting_nodes = new ArrayList();
        GENode[] nodes = GEApp.getFrame().vw.getNodes();
        // All other actors are collapsed; the node array is fetched again afterwards so the next
        // pass sees the view as it is after collapsing.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof GEActor.Node) {
                if (nodes[i] != actor) {
                    ((GEActor.Node) nodes[i]).collapse(true);
                }
            }
        }

        nodes = GEApp.getFrame().vw.getNodes();
        // Nodes whose data has the actor's GUID are kept. A service stays if the actor owns it or
        // any of its connectors ends at the actor or at a service the actor owns; another actor
        // stays if the actor-to-actor isLinked finds a connection. The rest are gathered first and
        // removed after the loop, so the array being scanned is not changed under it.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getData().getGuid() != actor.getData().getGuid()) {
                if (nodes[i] instanceof GEService.Node) {
                    GEService.Node srv = ((GEService.Node) nodes[i]);
                    if (!isOwned(srv, actor)) {
                        if (!isLinked(srv, actor)) {
                            deleting_nodes.add(srv);
                        }
                    }
                }
                if (nodes[i] instanceof GEActor.Node) {
                    if (!isLinked(((GEActor.Node) nodes[i]), actor)) {
                        deleting_nodes.add(nodes[i]);
                    }
                }
            }
        }
        for (int i = 0; i < deleting_nodes.size(); i++) {
            GENode node = (GENode) deleting_nodes.get(i);
            node.removeSelf(true);
        }

        ArrayList connectors = GEApp.getWorkspace().enumObjects(GERelation.Connector.class);
        for (int i = 0; i < connectors.size(); i++) {
            GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
            if (ctn.getRelation() instanceof GERelation.DataModel.Ternary) {
                if (((GERelation.DataModel.Ternary) ctn.getRelation()).isOrphan()) {
                }
            }
        }

        // Saves the pruned view into the new graph, overwriting the unpruned copy saved before.
        new_graph.save(GEApp.getFrame().vw);
        GEApp.getFrame().updateSelection();
    }

    /**
     * True when node is the actor itself, or a service whose owner has the actor's id; any other
     * actor node is false. A node that is neither an actor nor a GEService.Node fails the cast, so
     * node must be one of these two kinds.
     */
    protected boolean isOwned(GENode node, GEActor.Node actor) {
        if (node == actor) {
            return true;
        }
        if (node instanceof GEActor.Node) {
            return false;
        }
        if (((GEService.Node) node).getOwner() == null) {
            return false;
        }
        return ((GEService.Node) node).getOwner().getId() == actor.getId();
    }

    /**
     * A service is linked when any of its connectors has either end at the actor or at a service
     * the actor owns; it looks only one connector deep. For example, a service joined directly to
     * a goal owned by the actor is linked, while one reaching that goal only through a further
     * service is not.
     */
    protected boolean isLinked(GEService.Node node, GEActor.Node actor) {
        ArrayList connectors = node.getConnectors();
        for (int i = 0; i < connectors.size(); i++) {
            GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
            if (isOwned(ctn.endg, actor)) {
                return true;
            }
            if (isOwned(ctn.startg, actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans each connector of external_actor. It is linked when one end is external_actor or a
     * service it owns and the other end is the actor, a service the actor owns, a service whose
     * owner's node is the actor, or a service that the one-level isLinked above ties to the actor.
     * So the search reaches at most two connectors away and never recurses further.
     */
    protected boolean isLinked(GEActor.Node external_actor, GEActor.Node actor) {

        ArrayList connectors = external_actor.getConnectors();
        for (int i = 0; i < connectors.size(); i++) {
            GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);

            if (isOwned(ctn.startg, external_actor) & isOwned(ctn.endg, actor)) {
                return true;
            }

            if (isOwned(ctn.endg, external_actor) & isOwned(ctn.startg, actor)) {
                return true;
            }

            if (isOwned(ctn.startg, external_actor)) {
                if (isOwned(ctn.endg, actor)) {
                    return true;
                }
                // Besides the id comparison isOwned uses, ownership is also tested here by
                // identity of the owner's node.
                if (ctn.endg instanceof GEService.Node) {

                    if (((GEService.Node) ctn.endg).getOwner() != null) {
                        if (((GEService.Node) ctn.endg).getOwner().getNode() == actor) {
                            return true;
                        }
                    }

                    if (isLinked((GEService.Node) ctn.endg, actor)) {
                        return true;
                    }
                }
            }
            if (isOwned(ctn.endg, external_actor)) {
                if (isOwned(ctn.startg, actor)) {
                    return true;
                }
                if (ctn.startg instanceof GEService.Node) {

                    if (((GEService.Node) ctn.startg).getOwner() != null) {
                        if (((GEService.Node) ctn.startg).getOwner().getNode() == actor) {
                            return true;
                        }
                    }

                    if (isLinked((GEService.Node) ctn.startg, actor)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every enum call asks the currently selected scenario, so results change with selectGraph and
     * selectScenario; save2 relies on this by swapping in a merged scenario.
     */
    public ArrayList enum_(Class cls) {
        return getScenario().enum_(cls);
    }

    public ArrayList enumServices() {
        return enum_(GEService.DataModel.class);
    }

    public ArrayList enumActors() {
        return enum_(GEActor.DataModel.class);
    }

    public ArrayList enumRelations() {
        return enum_(GERelation.DataModel.class);
    }

    /**
     * Returns its argument so a registration can sit in a static field initializer; a later class
     * with the same name replaces the earlier one.
     */
    public static ToolClass registerToolClass(ToolClass cls) {
        s_toolClasses.put(cls.getName(), cls);
        return cls;
    }

    /**
     * Returns null when nothing is registered under name.
     */
    public static ToolClass findToolClass(String name) {
        ToolClass cls = (ToolClass) s_toolClasses.get(name);
        if (cls == null) {
            return null;
        }
        return cls;
    }

    public GEDataModel findGoal(int uid) {
        return getScenario().findData(uid);
    }

    /**
     * The long id is narrowed to int, keeping its low 32 bits; for example 4294967297 becomes 1.
     */
    public GEDataModel findGoal(long uid) {
        return findGoal((int) uid);
    }

    /**
     * Same lookup as findGoal(int), in the current scenario.
     */
    public GEDataModel findGoalByUid(int uid) {
        return findGoal(uid);
    }

    public GEDataModel findGoalByUid(long uid) {
        return findGoal(uid);
    }

    /**
     * Looks only in the current scenario; createUniqueCaption treats a null result as a free
     * caption.
     */
    public GEDataModel findNodeByCaption(String caption) {
        return getScenario().findDataByCaption(caption);
    }

    /**
     * Always appends a counter, even when the bare name is unused: with "Task (1)" and "Task (2)"
     * taken, "Task" gives "Task (3)", and an empty base becomes "Goal (1)" or the next free
     * number. A null base throws on length().
     */
    public String createUniqueCaption(String baseName) {
        if (baseName.length() < 1) {
            baseName = "Goal";
        }
        int n = 1;
        while (findNodeByCaption(baseName + " (" + n + ")") != null) {
            n++;
        }
        return baseName + " (" + n + ")";
    }

    public boolean exists() {
        return m_file.exists();

    }

    public File getFile() {
        return m_file;

    }

    public void setFile(File file) {

        m_file = file;

    }

    /**
     * Sets the file first so the no-argument save writes to it and later saves reuse it.
     */
    public void save(File file) {
        setFile(file);

        save();
    }

    /**
     * Writes the 1.0 layout to file without changing m_file: a GOALMODEL root, one SCENARIO with
     * descriptors of the current scenario's actors, services and relations in that order, then
     * only the GRAPH child of graph's XML. Data held by other graphs' scenarios is not written.
     */
    public void save(File file, GEGraph graph) {

        XmlNode root = new XmlNode("GOALMODEL");
        root.setAttr("model", "secure-tropos");
        root.setAttr("version", "1.0");

        XmlNode scn = new XmlNode("SCENARIO");
        scn.setAttr("NAME", getScenario().getName());

        ArrayList actors = enumActors();
        for (int i = 0; i < actors.size(); ++i) {
            GEActor.DataModel actor = (GEActor.DataModel) actors.get(i);
            scn.add(actor.getDescriptor());
        }

        ArrayList services = enumServices();
        for (int i = 0; i < services.size(); ++i) {
            GEService.DataModel service = (GEService.DataModel) services.get(i);
            scn.add(service.getDescriptor());
        }

        ArrayList relations = enumRelations();
        for (int i = 0; i < relations.size(); ++i) {
            GERelation.DataModel relation = (GERelation.DataModel) relations.get(i);
            scn.add(relation.getDescriptor());
        }

        root.add(scn);
        root.add(graph.getXml().item("GRAPH"));

        root.write(file);
    }

    /**
     * Writes the 1.0 layout to m_file for all graphs: one SCENARIO merged from every graph's data
     * list, then each graph's GRAPH child in name order. Version_1 later gives each GRAPH a
     * scenario built from that shared SCENARIO.
     */
    public void save2() {

        XmlNode root = new XmlNode("GOALMODEL");
        root.setAttr("model", "secure-tropos");
        root.setAttr("version", "1.0");

        XmlNode scn = new XmlNode("SCENARIO");
        scn.setAttr("NAME", getScenario().getName());

        // The one scenario of 1.0 holds the data of every graph; in the document each graph
        // has a scenario of its own.
        String[] graphs = enumGraphs();
        // A fresh scenario is selected so the enum calls below read the merged list, and the
        // previous one is restored before the graphs are written. addAll keeps duplicates, so data
        // present in several graphs' lists is listed once per list.
        GEScenario current = getScenario();
        selectScenario(new GEScenario());
        for (int i = 0; i < graphs.length; ++i) {
            getScenario().getDataList().addAll(getGraph(graphs[i]).getScenario().getDataList());
        }

        ArrayList actors = enumActors();
        for (int i = 0; i < actors.size(); ++i) {
            GEActor.DataModel actor = (GEActor.DataModel) actors.get(i);
            scn.add(actor.getDescriptor());
        }

        ArrayList services = enumServices();
        for (int i = 0; i < services.size(); ++i) {
            GEService.DataModel service = (GEService.DataModel) services.get(i);
            scn.add(service.getDescriptor());
        }

        ArrayList relations = enumRelations();
        for (int i = 0; i < relations.size(); ++i) {
            GERelation.DataModel relation = (GERelation.DataModel) relations.get(i);
            scn.add(relation.getDescriptor());
        }
        selectScenario(current);

        root.add(scn);

        for (int i = 0; i < graphs.length; ++i) {
            GEGraph graph = getGraph(graphs[i]);
            root.add(graph.getXml().item("GRAPH"));
        }

        root.write(m_file);
    }

    /**
     * Writes the 5.2 layout to m_file: each graph's full XML in name order, then one node from
     * each registered Element. The 5.2 loader expects each graph as a DIAGRAM child holding GRAPH
     * and SCENARIO.
     */
    public void save() {

        XmlNode root = new XmlNode("GOALMODEL");
        root.setAttr("model", "secure-tropos");
        root.setAttr("version", "5.2");

        String[] graphs = enumGraphs();
        for (int i = 0; i < graphs.length; ++i) {
            GEGraph graph = getGraph(graphs[i]);
            root.add(graph.getXml());
        }

        // Element nodes follow the graphs; on load they are matched back to their handlers by tag.
        for (int i = 0; i < m_elements.size();i++) {
	    root.add(((Element)m_elements.get(i)).write());
	}

        root.write(m_file);
    }

    public void open(String filename) {

        open(new File(filename));
    }

    /**
     * m_file changes before parsing, so it keeps the new path even when the file cannot be read.
     */
    public void open(File file) {

        setFile(file);

        open();
    }

    /**
     * Picks a loader by the exact version string of the root element: 1.0 goes to Version_1, 1.1
     * to Version_2, and 4.1, 5.1 and 5.2 to their like-named loaders; anything else only raises an
     * alert. A failed parse returns quietly and leaves the graphs as they were.
     */
    void open() {
        XmlNode xml_tree = createXmlTree(m_file);
        if (xml_tree == null) {
            return;
        }

        if (xml_tree.getAttr("version").compareTo("1.0") == 0) {
            new Version_1().load(xml_tree);
            return;
        } else if (xml_tree.getAttr("version").compareTo("1.1") == 0) {
            new Version_2().load(xml_tree);
            return;
        } else if (xml_tree.getAttr("version").compareTo("4.1") == 0) {
            new Version_4_1().load(xml_tree);
            return;
        } else if (xml_tree.getAttr("version").compareTo("5.1") == 0) {
            new Version_5_1().load(xml_tree);
            return;
        } else if (xml_tree.getAttr("version").compareTo("5.2") == 0) {
            new Version_5_2().load(xml_tree);
            return;
        } else {
            GEApp.alert("This file is not an st-tool file or it has been created with another version of the tool. Connot open");
            return;
        }
    }

    /**
     * Keeps the active list free of duplicates.
     */
    public void addFilter(ModelFilter mf) {
        if (!m_filters.contains(mf)) { m_filters.add(mf); }
    }

    public void removeFilter(ModelFilter mf) {
        if (m_filters.contains(mf)) { m_filters.remove(mf); }
    }

    public boolean isFilterActive(ModelFilter mf) {
        return m_filters.contains(mf);
    }

    public void removeFilters() {
        m_filters.clear();
    }

    public boolean hasFiltersActive() {
        return m_filters.size()>0;
    }

    /**
     * Returns the live list, so changes made through it change the active filters.
     */
    public Collection getFilters() {
        return m_filters;
    }

    public int getActiveFiltersCount() {
        return m_filters.size();
    }

// end filter
    public GEDocument() {
        // A new document starts with one graph named Main, selected, so getGraph() and
        // getScenario() refer to it and its scenario.
        selectGraph(addGraph(createGraph("Main")));
    }

    public void add(GEDataModel data) {
        getScenario().add(data);
    }

    public void remove(GEDataModel data) {
        getScenario().remove(data);
    }

    /**
     * Only swaps the scenario used by add, remove and the enum and find calls; the selected graph
     * name is untouched, so the two can differ, as they do inside save2.
     */
    public GEScenario selectScenario(GEScenario scenario) {
        m_scenario = scenario;
        return scenario;
    }

    /**
     * Empties the selected scenario, drops every graph and starts over with a single Main graph;
     * because the map is empty by then, the name is exactly Main.
     */
    public void clear() {
        getScenario().clear();

        while (m_graphs.size() != 0) {
            m_graphs.remove(m_graphs.lastKey());
        }
        selectGraph(addGraph(createGraph("Main")));
    }

    public ArrayList getDataList() {
        return getScenario().getDataList();
    }

    /**
     * Create a graph with a name not yet used in this document
     */
    public GEGraph createGraph(String templateName) {
        // Only picks the name; the graph is not put in the map, so two calls before addGraph can
        // return the same name. With Main and Main (1) taken, Main gives Main (2).
        GEDefaultGraph graph = new GEDefaultGraph();
        String name = templateName;
        int c = 0;
        while (m_graphs.get(name) != null) {
            c++;
            name = templateName + " (" + c + ")";
        }
        ;
        graph.setName(name);
        return graph;
    }

    /*
     * Create a graph and its scenario from a graph xml node
     */
    protected GEGraph createGraph(XmlNode node) {
        // The static AutomaticGoalCreation flag is off while the scenario is built from XML and
        // set back to true afterwards. node must hold GRAPH and SCENARIO children; the name comes
        // from GRAPH's NAME attribute, defaulting to GRAPH, and is made unique by
        // createGraph(String).
        GENode.AutomaticGoalCreation = false;
        XmlNode xml_graph = node.item("GRAPH");
        GEGraph graph = createGraph(xml_graph.getAttr("NAME", "GRAPH"));
        graph.setXml(xml_graph);
        graph.setScenario(new GEScenario(node.item("SCENARIO")));

        GENode.AutomaticGoalCreation = true;
        return graph;
    }

    public GEGraph createGraph() {
        return createGraph("Graph");
    }

    /**
     * Keyed by the graph's current name; a graph already under that name is replaced.
     */
    public GEGraph addGraph(GEGraph graph) {
        m_graphs.put(graph.getName(), graph);
        return graph;
    }

    /**
     * The scenario is read at this moment, so a later setScenario on the graph is not seen until
     * the scenario is selected again; the loaders reselect it after their loops for this reason.
     */
    public GEGraph selectGraph(GEGraph graph) {
        m_graphName = graph.getName();
        // select graph's scenario too
        selectScenario(graph.getScenario());
        return graph;
    }

    public boolean isGraphName(String name) {
        return (m_graphs.get(name) != null);
    }

    public GEGraph getGraph(String name) {
        return (GEGraph) m_graphs.get(name);
    }

    public GEGraph getGraph() {
        return (GEGraph) m_graphs.get(m_graphName);
    }

    public int getGraphCount() {
        return m_graphs.size();
    }

    /**
     * Copies the keys in TreeMap order, which is ascending String.compareTo order where upper case
     * sorts before lower case: Graph, Main, Main (1), main.
     */
    public String[] enumGraphs() {
        String[] ret = new String[m_graphs.size()];
        int s = 0;

        Iterator it = m_graphs.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            ret[s] = new String(key);
            s++;
        }

        return ret;
    }

    /**
     * Selects the graph whose name sorts first; with no graphs left, keys[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public GEGraph selectGraph(int index) {
        String[] keys = enumGraphs();
        return selectGraph(getGraph(keys[0]));
    }

    /**
     * After removal the graph whose name sorts first becomes selected, whichever was selected
     * before; deleting the only graph throws from selectGraph(0).
     */
    public void deleteGraph(String name) {
        m_graphs.remove(name);
        selectGraph(0);
    }

    public void deleteGraph(GEGraph graph) {
        deleteGraph(graph.getName());
    }

    /**
     * Does nothing unless the graph is stored under its current name; otherwise re-keys it,
     * replacing any other graph already stored under newname.
     */
    public void renameGraph(GEGraph graph, String newname) {
        if (!m_graphs.containsKey(graph.getName())) {
            return;
        }
        m_graphs.remove(graph.getName());
        graph.setName(newname);
        m_graphs.put(graph.getName(), graph);
    }
// end graph

    public GEScenario getScenario() {
        return m_scenario;
    }

    public GEScenario getScenario(String name) {
        return m_scenario;
    }

    /**
     * Builds a Goal data model without adding it to any scenario.
     */
    public GEService.DataModel createGoal() {
        return new GEService.DataModel(GEService.DataModel.Type.Goal);
    }

    /**
     * Counts direct element children whose node name equals tagName exactly; text, comment and
     * deeper nodes are ignored.
     */
    private int countNodeChilds(Node node, String tagName) {
        NodeList nodes = node.getChildNodes();
        int ret = 0;
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nodes.item(i).getNodeName().compareTo(tagName) == 0) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Same matching as countNodeChilds, returning the matching nodes in document order.
     */
    private ArrayList getNodeChilds(Node node, String tagName) {
        ArrayList list = new ArrayList();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nodes.item(i).getNodeName().compareTo(tagName) == 0) {
                    list.add(nodes.item(i));
                }
            }
        }
        return list;
    }

    /**
     * First matching direct child element, or null when none matches.
     */
    private Node getNodeChild(Node node, String tagName) {
        Node ret = null;
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nodes.item(i).getNodeName().compareTo(tagName) == 0) {
                    return nodes.item(i);
                }
            }
        }
        return null;
    }

    /**
     * The document's first child node, taken without checking its node type.
     */
    public Node getRoot(Document doc) {
        return doc.getChildNodes().item(0);
    }

    /**
     * Uses the same restricted parser settings as createXmlTree but returns the raw DOM Document,
     * printing the stack trace on failure before returning null.
     */
    protected Document openDocument(String filename) {
        Document document = null;
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(new File(filename));
            return document;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public XmlNode encodeScenario(GEScenario scenario) {
        return null;
    }

    public XmlNode encodeGraph(GEGraph graph) {
        return null;
    }

    /**
     * Factory kept in s_toolClasses: getName is the registry key, createDataModel(XmlNode) builds
     * data from XML, and createDataModel() passes null for a model built without XML.
     */
    public abstract static class ToolClass {

        public abstract String getName();

        public GEDataModel createDataModel() {
            return createDataModel(null);
        }

        public abstract GEDataModel createDataModel(XmlNode node);

        public abstract GEObject createObject();
    }

    /**
     * Loader for the 5.2 layout, the one save() writes.
     */
    class Version_5_2 extends IO {

        /**
         * Parses m_file and loads it; an unreadable file leaves the document as it was.
         */
        public void open() {
            XmlNode root = createXmlTree(m_file);
            if (root == null) {
                return;
            }
            load(root);
        }

        void load(XmlNode xml_tree) {
            // Existing graphs of this instance are dropped before the file's diagrams are added.
            m_graphs.clear();

            GENode.AutomaticGoalCreation = false;

            int diagrams = xml_tree.getChildCount("DIAGRAM");
            for (int i = 0; i < diagrams; ++i) {
                // Graphs are created, added and selected through the application's document from
                // GEApp.getDocument(), while the clearing above and the scenario selection below
                // act on this instance.
                GEDocument doc = GEApp.getDocument();

                XmlNode xml_graph = xml_tree.item("DIAGRAM", i).item("GRAPH");
                GEGraph graph = doc.createGraph(xml_graph.getAttr("NAME", "GRAPH"));
                // Each diagram is selected as it is added, so the last one ends selected.
                // selectGraph read the scenario before setScenario ran, which is why the scenario
                // is selected again after the loop.
                doc.selectGraph(doc.addGraph(graph)).setXml(xml_graph);
                graph.setScenario(new GEScenario(xml_tree.item("DIAGRAM", i).item("SCENARIO")));

            }

            // Remaining root children go to the Element registered under their tag; tags with no
            // handler are skipped.
            XmlNodeList childs = xml_tree.getChilds();
            for (int i =0; i<childs.size();++i) {
                XmlNode xmlnode = childs.node(i);
                if (xmlnode.getValue("").compareTo("DIAGRAM")==0) continue;

                Element elm = (Element)m_elements.get(xmlnode.getTag());
                if (elm!=null) elm.read(xmlnode);

            }

            // The selected graph's scenario becomes current, that graph is loaded into the
            // workspace, and the background object becomes the selection.
            selectScenario(getGraph().getScenario());
            getGraph().load(GEApp.getWorkspace());
            GEApp.getFrame().vw.setSelection(GEApp.getWorkspace().getBgObject());

            GENode.AutomaticGoalCreation = true;
        }
    }

    /**
     * Loader for 5.1 files: the same steps as 5.2, then SetColorToAuto runs over every object in
     * the view.
     */
    class Version_5_1 extends IO {

        public void open() {
            XmlNode root = createXmlTree(m_file);
            if (root == null) {
                return;
            }
            load(root);
        }

        void load(XmlNode xml_tree) {
            m_graphs.clear();

            GENode.AutomaticGoalCreation = false;

            int diagrams = xml_tree.getChildCount("DIAGRAM");
            for (int i = 0; i < diagrams; ++i) {
                GEDocument doc = GEApp.getDocument();

                XmlNode xml_graph = xml_tree.item("DIAGRAM", i).item("GRAPH");
                GEGraph graph = doc.createGraph(xml_graph.getAttr("NAME", "GRAPH"));
                doc.selectGraph(doc.addGraph(graph)).setXml(xml_graph);

                graph.setScenario(new GEScenario(xml_tree.item("DIAGRAM", i).item("SCENARIO")));
            }

            XmlNodeList childs = xml_tree.getChilds();
            for (int i =0; i<childs.size();++i) {
                XmlNode xmlnode = childs.node(i);
                if (xmlnode.getValue("").compareTo("DIAGRAM")==0) continue;

                Element elm = (Element)m_elements.get(xmlnode.getTag());
                if (elm!=null) elm.read(xmlnode);

            }

            selectScenario(getGraph().getScenario());
            getGraph().load(GEApp.getWorkspace());
            GEApp.getFrame().vw.setSelection(GEApp.getWorkspace().getBgObject());
            GEApp.getFrame().vw.foreach(GEObject.class, new SetColorToAuto());

            GENode.AutomaticGoalCreation = true;
        }

        /**
         * For services whose preferred fill matches the default fill, and actors whose preferred
         * fill matches the predefined actor fill, the fill is set to that same color; the
         * foreground is treated alike when its RGB equals the default foreground's.
         */
        class SetColorToAuto implements GEGraphEditor.ForeachObject {

            public void doAction(GEObject o) {
                if (o instanceof GEService.Node) {
                    if (o.getPreferredFillColor().match(GEObject.defFillColor)) {
                        o.setFillColor(GEObject.defFillColor);
                    }
                }
                if (o instanceof GEActor.Node) {
                    if (o.getPreferredFillColor().match(GEActor.Node.predefinedFillColor)) {
                        o.setFillColor(GEActor.Node.predefinedFillColor);
                    }
                }
                // Colors are compared as getRGB() integers, so they match only when the packed
                // values are equal.
                if (o.getPreferredForeColor().getColor().getRGB() == GEObject.defForeColor.getRGB()) {
                    o.setForeColor(GEObject.defForeColor);
                }
            }
        }
    }

    /**
     * Loader for 4.1 files: tags every service data model with Filter_StandardTropos, second
     * argument false, before attaching the scenario, reads no Element children, and recolors with
     * its own SetColorToAuto.
     */
    class Version_4_1 extends IO {

        public void open() {
            XmlNode root = createXmlTree(m_file);
            if (root == null) {
                return;
            }
            load(root);
        }

        void load(XmlNode xml_tree) {
            m_graphs.clear();

            GENode.AutomaticGoalCreation = false;

            int diagrams = xml_tree.getChildCount("DIAGRAM");
            for (int i = 0; i < diagrams; ++i) {
                GEDocument doc = GEApp.getDocument();

                XmlNode xml_graph = xml_tree.item("DIAGRAM", i).item("GRAPH");
                GEGraph graph = doc.createGraph(xml_graph.getAttr("NAME", "GRAPH"));
                doc.selectGraph(doc.addGraph(graph)).setXml(xml_graph);

                GEScenario scn = new GEScenario(xml_tree.item("DIAGRAM", i).item("SCENARIO"));
                ArrayList data = scn.enum_(GEService.DataModel.class);
                for (int n = 0; n < data.size(); ++n) {
                    ((GEService.DataModel) data.get(n)).addFilter(Filter_StandardTropos, false);
                }
                graph.setScenario(scn);
            }

            selectScenario(getGraph().getScenario());
            getGraph().load(GEApp.getWorkspace());
            GEApp.getFrame().vw.setSelection(GEApp.getWorkspace().getBgObject());
            GEApp.getFrame().vw.foreach(GEObject.class, new SetColorToAuto());

            GENode.AutomaticGoalCreation = true;
        }

        /**
         * Unlike the 5.1 recoloring, actors always get the predefined actor fill, whatever their
         * preferred color.
         */
        class SetColorToAuto implements GEGraphEditor.ForeachObject {

            public void doAction(GEObject o) {
                if (o instanceof GEService.Node) {
                    if (o.getPreferredFillColor().match(GEObject.defFillColor)) {
                        o.setFillColor(GEObject.defFillColor);
                    }
                }

                if (o instanceof GEActor.Node) {
                    o.setFillColor((GEActor.Node.predefinedFillColor));
                }

                if (o.getPreferredForeColor().getRGB() == GEObject.defForeColor.getRGB()) {
                    o.setForeColor(GEObject.defForeColor);
                }
            }
        }
    }

    /**
     * Loader for 1.1 files: like 4.1, but tags every GENode.DefaultDataModel, not only services,
     * and passes true as the second argument.
     */
    class Version_2 extends IO {

        public void open() {
            XmlNode root = createXmlTree(m_file);
            if (root == null) {
                return;
            }
            load(root);
        }

        void load(XmlNode xml_tree) {
            m_graphs.clear();

            GENode.AutomaticGoalCreation = false;

            int diagrams = xml_tree.getChildCount("DIAGRAM");
            for (int i = 0; i < diagrams; ++i) {
                GEDocument doc = GEApp.getDocument();

                XmlNode xml_graph = xml_tree.item("DIAGRAM", i).item("GRAPH");
                GEGraph graph = doc.createGraph(xml_graph.getAttr("NAME", "GRAPH"));
                doc.selectGraph(doc.addGraph(graph)).setXml(xml_graph);

                GEScenario scn = new GEScenario(xml_tree.item("DIAGRAM", i).item("SCENARIO"));
                ArrayList data = scn.enum_(GENode.DefaultDataModel.class);
                for (int n = 0; n < data.size(); ++n) {
                    ((GENode.DefaultDataModel) data.get(n)).addFilter(Filter_StandardTropos, true);
                }
                graph.setScenario(scn);
            }

            selectScenario(getGraph().getScenario());
            getGraph().load(GEApp.getWorkspace());
            GEApp.getFrame().vw.setSelection(GEApp.getWorkspace().getBgObject());
            GEApp.getFrame().vw.foreach(GEObject.class, new SetColorToAuto());

            GENode.AutomaticGoalCreation = true;
        }

        /**
         * Same rules as the 4.1 recoloring.
         */
        class SetColorToAuto implements GEGraphEditor.ForeachObject {

            public void doAction(GEObject o) {
                if (o instanceof GEService.Node) {
                    if (o.getPreferredFillColor().match(GEObject.defFillColor)) {
                        o.setFillColor(GEObject.defFillColor);
                    }
                }

                if (o instanceof GEActor.Node) {
                    o.setFillColor((GEActor.Node.predefinedFillColor));
                }

                if (o.getPreferredForeColor().getRGB() == GEObject.defForeColor.getRGB()) {
                    o.setForeColor(GEObject.defForeColor);
                }
            }
        }
    }

    /**
     * Loader for 1.0 files: one SCENARIO element is shared by all GRAPH elements, and each graph
     * gets its own GEScenario object built from it. The scenario is set before selectGraph here,
     * so selection already picks the right one; the last graph is the one loaded into the
     * workspace, and no recoloring runs.
     */
    class Version_1 extends IO {

        public void load(XmlNode xml_tree) {
            m_graphs.clear();

            GENode.AutomaticGoalCreation = false;

            XmlNode xml_scenario = xml_tree.item("SCENARIO");
            int graphs = xml_tree.getChildCount("GRAPH");
            for (int i = 0; i < graphs; ++i) {
                GEDocument doc = GEApp.getDocument();

                XmlNode xml_graph = xml_tree.item("GRAPH", i);
                GEGraph graph = doc.createGraph(xml_graph.getAttr("NAME", "GRAPH"));

                graph.setXml(xml_graph);
                graph.setScenario(new GEScenario(xml_scenario));

                doc.selectGraph(doc.addGraph(graph));

            }
            GEApp.getDocument().getGraph().load(GEApp.getWorkspace());
            GEApp.getFrame().vw.setSelection(GEApp.getWorkspace().getBgObject());

            GENode.AutomaticGoalCreation = true;
        }
    }

    /**
     * Base of the version loaders; open() calls load on the subclass matching the file's version.
     */
    class IO {

        void load(XmlNode xml_tree) {
        }
    }

    /**
     * Handler for extra root content of 5.x files: write gives the node save() appends after the
     * graphs, and read receives the root child whose tag equals the handler's registration name.
     */
    interface Element {

        XmlNode write();

        void read(XmlNode xmlnode);
    }
}
