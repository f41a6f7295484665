package fentemex;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Graph kept as the descriptors of its objects, a copy of its own that no other graph shares.
 */
class GEDefaultGraph implements GEGraph {
	String m_name = "";
	XmlNode m_xml = new XmlNode("GRAPH");
	GEScenario m_scenario = new GEScenario();

	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }
	public GEScenario getScenario() { return m_scenario; }
	public void setScenario(GEScenario scenario) { m_scenario = scenario; }

	public XmlNode getXml() {
		XmlNode diagram = new XmlNode("DIAGRAM");
		XmlNode graph = diagram.add(new XmlNode(m_xml, true));
		graph.setAttr("NAME", getName());
		diagram.add(m_scenario.getXml());
		return diagram;
	}

	public void setXml(XmlNode graph) {
		// Starts from a new GRAPH, so nothing from an earlier setXml is left. Only the children
		// are copied; attributes of graph, such as NAME, are not.
		m_xml = new XmlNode("GRAPH");
		XmlNodeList childs = graph.getChilds();
		for (int i = 0; i < childs.size(); i++)
			m_xml.add(new XmlNode(childs.node(i), true));
	}

	public void save(GEGraphContainer view) {
		XmlNode graph = new XmlNode("GRAPH");
		Component[] objects = view.getComponents();
		for (int i = 0; i < objects.length; i++) {
			// Every child of the view must be a GEObject. A child whose descriptor is null is left
			// out of the saved graph.
			XmlNode nd = ((GEObject)objects[i]).getDescriptor();
			if (nd != null)
				graph.add(nd);
		}
		m_xml = graph;
	}

	/**
	 * Actors come first, so that the services find their owner in the view, then the other
	 * nodes, then what links them. A node gets its descriptor before it joins the view, where hit
	 * tests may reach it at once; a connector after, as it finds its ends through its view.
	 */
	public void load(GEGraphContainer view) {
		// The flag is off while the objects are rebuilt. The finally block restores it even when
		// loading throws.
		boolean auto = GEObject.AutomaticGoalCreation;
		GEObject.AutomaticGoalCreation = false;
		try {
			GEApp.getDocument().selectScenario(m_scenario);
			view.removeAll();
			XmlNodeList childs = m_xml.getChilds();
			for (int pass = 0; pass < 3; pass++) {
				for (int i = 0; i < childs.size(); i++) {
					XmlNode nd = childs.node(i);
					boolean node = nd.getTag().equals("NODE");
					// Pass 0 takes ACTOR nodes, pass 1 every other NODE, and pass 2 every element
					// with another tag.
					if (pass != (node && nd.getAttr("CLASS").equals("ACTOR") ? 0 : node ? 1 : 2))
						continue;
					// The CLASS attribute picks the tool class first, then the tag; an element
					// that matches neither is skipped.
					GEDocument.ToolClass tc = GEDocument.findToolClass(nd.getAttr("CLASS"));
					if (tc == null)
						tc = GEDocument.findToolClass(nd.getTag());
					if (tc == null)
						continue;
					GEObject o = tc.createObject();
					if (pass < 2)
						o.setDescriptor(nd);
					view.add(o);
					if (pass == 2)
						o.setDescriptor(nd);
					o.evtCreated();
				}
			}
			// The canvas only grows to hold what was loaded; it never shrinks here.
			Rectangle r = view.getGraphArea();
			view.ensureBounds(r.x + r.width, r.y + r.height);
		} finally {
			GEObject.AutomaticGoalCreation = auto;
		}
		view.repaint();
	}
}
