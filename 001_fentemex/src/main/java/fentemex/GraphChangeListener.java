package fentemex;

/**
 * Told by the graph editor after every change of the graph.
 */
interface GraphChangeListener {
	/**
	 * Carries no details, so a listener cannot tell what changed.
	 */
	public void graphChanged();
}
