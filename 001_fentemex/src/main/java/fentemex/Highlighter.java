package fentemex;

/**
 * Markup used when the Datalog text is built.
 */
interface Highlighter {
	/**
	 * Each method returns the text to place in the Datalog text being built.
	 */
	public String hilight(String word);
	public String endl();
	public String indent();
	public String variable(String var);
}
