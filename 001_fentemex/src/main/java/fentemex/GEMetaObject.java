package fentemex;

/**
 * Object of the editor's own making (page, tooltip, actor field) rather than of the model; it is
 * never written to a file.
 */
class GEMetaObject extends GEObject {
	/**
	 * Returning null is what keeps the object out of the file.
	 */
	public XmlNode getDescriptor() {
		return null;
	}
}
