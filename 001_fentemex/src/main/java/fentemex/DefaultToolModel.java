package fentemex;

import javax.swing.ImageIcon;

/**
 * Tool model that builds objects by class name through reflection.
 */
class DefaultToolModel implements GEToolModel {
	
	String m_classname;
	
	public DefaultToolModel(String classname) {
		m_classname = classname;
	}
	
	/**
	 * Magic factory - returns instance of proper GEObject instance
	 */
	public GEObject createInstance() {
		try {
			// Needs a public no-argument constructor. Any failure, including a class that is not a
			// GEObject, yields null.
			return (GEObject)Class.forName(m_classname).newInstance();
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}			
	}
	
	/**
	 * For model tools this function should return new instance of corresponding 
	 * object model. For abstract tools it should return null
	 */
	public GEDataModel createData() {
		return null;
	}
	
	/**
	 * Returns an empty icon
	 */
	public ImageIcon getIcon() {
		// Never null, so callers can use the icon directly.
		return new ImageIcon();
	}	
}
