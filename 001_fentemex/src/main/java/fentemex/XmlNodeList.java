package fentemex;

import java.util.ArrayList;

/**
 * XmlNodeList is a list of XmlNodes.
 * @see fentemex.XmlNode
 */
class XmlNodeList extends ArrayList {
    /**
     * Throws ClassCastException if the element at n is not an XmlNode.
     */
    public XmlNode node(int n) { return (XmlNode)get(n); }
}
