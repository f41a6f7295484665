package fentemex;

/**
 * An object that describes itself as an XmlNode and can be rebuilt from one.
 */
interface IXmlObject {
	public XmlNode createDescriptor();
	public XmlNode getDescriptor();
	/**
	 * Rebuilds the object from nd, the reverse of describing it.
	 */
	public void setDescriptor(XmlNode nd);
}
