package fentemex;

/**
 * One named diagram of a document: its objects as XML and the scenario holding its data.
 */
interface GEGraph {
	public String getName();
	public void setName(String name);
	/**
	 * GEDefaultGraph.load makes this the document's selected scenario before it builds any object.
	 */
	public GEScenario getScenario();
	public void setScenario(GEScenario scenario);
	/**
	 * A DIAGRAM element holding the GRAPH and the SCENARIO.
	 */
	public XmlNode getXml();
	/**
	 * Takes the objects of a GRAPH element.
	 */
	public void setXml(XmlNode graph);
	/**
	 * Rebuilds the objects of the graph in the view.
	 */
	public void load(GEGraphContainer view);
	/**
	 * Takes the objects of the view as they are now.
	 */
	public void save(GEGraphContainer view);
}
