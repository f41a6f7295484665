package fentemex;

/**
 * Implemented by objects that carry a ModelFilter and can switch filtering on or off.
 */
interface Filterable {

	/**
	 * Return filter associated with object
	 */
	public ModelFilter getFilter();
	
	/**
	 * Filter object with associated filter. If there is no filter, it will
	 * be created immediately
	 */
	public void setFiltered(boolean f);
	
	/**
	 * Check, if object is filtered
	 */
	public boolean isFiltered();
}
