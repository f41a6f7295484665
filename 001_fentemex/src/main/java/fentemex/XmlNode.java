package fentemex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML element: a tag, its own text, attributes and an ordered list of child elements, in which
 * a tag may repeat. Lookups never return null: a child that is not there comes back as a node
 * whose exists() is false, which reads as empty and ignores writes.
 * @see fentemex.XmlNodeList
 */
class XmlNode {
	protected String m_tag = "";
	protected String m_value = "";
	protected LinkedHashMap m_attributes = new LinkedHashMap();
	protected XmlNodeList m_childs = new XmlNodeList();
	protected boolean m_exists = true;

	public XmlNode() { }
	public XmlNode(String tag) { m_tag = tag; }
	public XmlNode(String tag, String value) { m_tag = tag; m_value = value; }

	/**
	 * Copies tag, value and attributes; with deep, the children too.
	 */
	public XmlNode(XmlNode src, boolean deep) {
		m_tag = src.m_tag;
		m_value = src.m_value;
		m_exists = src.m_exists;
		// Copied into this node's own map, so setAttr on one node leaves the other as it is.
		m_attributes.putAll(src.m_attributes);
		if (deep)
			for (int i = 0; i < src.m_childs.size(); i++)
				add(new XmlNode(src.m_childs.node(i), true));
	}

	/**
	 * Imports a DOM element. The value is its text; it is trimmed when the element has child
	 * elements, so the layout around them is not taken as a value.
	 */
	public XmlNode(Node node, boolean deep) {
		m_tag = node.getNodeName();
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null)
			for (int i = 0; i < attrs.getLength(); i++)
				setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		StringBuffer text = new StringBuffer();
		boolean elements = false;
		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node c = childs.item(i);
			// Text and CDATA are joined in order; comments and processing instructions are
			// dropped.
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(c.getNodeValue());
			else if (c.getNodeType() == Node.ELEMENT_NODE) {
				elements = true;
				if (deep)
					add(new XmlNode(c, true));
			}
		}
		// For example, <A> x <B/> y </A> joins to " x  y " and keeps "x  y". The text around child
		// elements still counts.
		m_value = elements ? text.toString().trim() : text.toString();
	}

	/**
	 * Reads the root element of an XML file. A file that cannot be read gives an empty node.
	 */
	public XmlNode(File file) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and the external DTD are not loaded. A parser lacking one of these
			// features throws, which leaves this node empty.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Parsed into a separate node and only then taken over, so a failure part way leaves
			// this node empty, not half filled.
			XmlNode root = new XmlNode(dbf.newDocumentBuilder().parse(file).getDocumentElement(), true);
			m_tag = root.m_tag;
			m_value = root.m_value;
			m_attributes = root.m_attributes;
			m_childs = root.m_childs;
		} catch (Exception e) {
			// After a failure the node is empty, but exists() is still true.
			e.printStackTrace();
		}
	}

	static XmlNode notFound() {
		XmlNode n = new XmlNode();
		n.m_exists = false;
		return n;
	}

	public boolean exists() { return m_exists; }
	public String getTag() { return m_tag; }

	//----[ Values ]--------------------------------------------------------------
	public String getValue() { return m_value; }
	/**
	 * def when the node is missing or its value is empty.
	 */
	public String getValue(String def) { return m_value.length() > 0 ? m_value : def; }
	public void setValue(String value) {
		if (m_exists)
			m_value = value;
	}
	public void setValue(int value) { setValue(String.valueOf(value)); }
	public void setValue(boolean value) { setValue(String.valueOf(value)); }
	public int getInt() { return getInt(0); }
	public int getInt(int def) {
		// Spaces around the number are allowed. Text, an empty value or a number past int range
		// gives def.
		try { return Integer.parseInt(m_value.trim()); } catch (NumberFormatException e) { return def; }
	}
	public float getFloat(float def) {
		try { return Float.parseFloat(m_value.trim()); } catch (NumberFormatException e) { return def; }
	}
	public boolean getBoolean(boolean def) {
		String v = m_value.trim();
		// Case is ignored. Any other text, such as "1" or "yes", gives def.
		if (v.equalsIgnoreCase("true"))
			return true;
		if (v.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	//----[ Attributes ]----------------------------------------------------------
	public String getAttr(String name) { return getAttr(name, ""); }
	public String getAttr(String name, String def) {
		// Only an absent attribute gives def; one set to an empty string is returned as it is.
		String v = (String)m_attributes.get(name);
		return v == null ? def : v;
	}
	public void setAttr(String name, String value) {
		if (m_exists)
			m_attributes.put(name, value);
	}
	public Set enumAttributes() { return new LinkedHashSet(m_attributes.keySet()); }
	public String formatAttrString() {
		StringBuffer s = new StringBuffer();
		for (Iterator it = m_attributes.keySet().iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			// Each pair starts with a space, so the string can follow the tag directly. For
			// example, id 3 and name a&b give ' id="3" name="a&amp;b"'.
			s.append(' ').append(name).append("=\"").append(escape(getAttr(name))).append('"');
		}
		return s.toString();
	}

	//----[ Children ]------------------------------------------------------------
	/**
	 * Appends c and returns it.
	 */
	public XmlNode add(XmlNode c) {
		// On a missing node, c is still returned but not attached.
		if (m_exists)
			m_childs.add(c);
		return c;
	}
	public XmlNode add(String tag, String value) { return add(new XmlNode(tag, value)); }
	public XmlNode add(String tag, int value) { return add(tag, String.valueOf(value)); }
	public XmlNode add(String tag, boolean value) { return add(tag, String.valueOf(value)); }

	public int getChildCount() { return m_childs.size(); }
	public int childsCount() { return getChildCount(); }
	public int getChildCount(String tag) { return getChilds(tag).size(); }
	public XmlNodeList getChilds() {
		XmlNodeList l = new XmlNodeList();
		// A new list: adding or removing here leaves the node's children as they are, but the
		// nodes in it are shared.
		l.addAll(m_childs);
		return l;
	}
	public XmlNodeList getChilds(String tag) {
		XmlNodeList l = new XmlNodeList();
		for (int i = 0; i < m_childs.size(); i++)
			if (m_childs.node(i).m_tag.equals(tag))
				l.add(m_childs.get(i));
		return l;
	}

	public XmlNode item(int n) { return n >= 0 && n < m_childs.size() ? m_childs.node(n) : notFound(); }
	public XmlNode item(String tag) { return item(tag, 0, false); }
	public XmlNode item(String tag, boolean create) { return item(tag, 0, create); }
	public XmlNode item(String tag, int n) { return item(tag, n, false); }
	/**
	 * The n-th child with this tag; with create, new children are appended until it exists.
	 */
	public XmlNode item(String tag, int n, boolean create) {
		XmlNodeList l = getChilds(tag);
		if (n < l.size())
			return l.node(n);
		// A missing node creates nothing, even with create.
		if (!create || !m_exists)
			return notFound();
		XmlNode c = null;
		// With two X children and n = 4, three are appended at positions 2, 3 and 4, and the last
		// is returned.
		for (int i = l.size(); i <= n; i++)
			c = add(new XmlNode(tag));
		return c;
	}

	/**
	 * Follows a path such as "DATALOG/DLV/OUT/FILE:1", where ":n" picks the n-th sibling with
	 * that tag (0 when left out), creating whatever is missing.
	 */
	public XmlNode child(String path) {
		XmlNode node = this;
		// Each step creates what is missing, so a mere lookup adds empty nodes. An index after the
		// colon that is not a number throws NumberFormatException.
		String[] steps = path.split("/");
		for (int i = 0; i < steps.length; i++) {
			String tag = steps[i];
			int n = 0;
			int colon = tag.lastIndexOf(':');
			if (colon >= 0) {
				n = Integer.parseInt(tag.substring(colon + 1));
				tag = tag.substring(0, colon);
			}
			node = node.item(tag, n, true);
		}
		return node;
	}

	/**
	 * Paths of every descendant in child() syntax, parents before their children.
	 */
	public Set enumDescendantTags() {
		Set paths = new LinkedHashSet();
		enumDescendantTags("", paths);
		return paths;
	}
	void enumDescendantTags(String prefix, Set paths) {
		LinkedHashMap counts = new LinkedHashMap();
		for (int i = 0; i < m_childs.size(); i++) {
			XmlNode c = m_childs.node(i);
			Integer n = (Integer)counts.get(c.m_tag);
			// Indices count per tag among siblings: children A, B, A give A:0, B:0, A:1.
			n = n == null ? new Integer(0) : new Integer(n.intValue() + 1);
			counts.put(c.m_tag, n);
			// The index is always written, :0 included, so each path names exactly one node
			// through child().
			String path = prefix + c.m_tag + ":" + n;
			paths.add(path);
			c.enumDescendantTags(path + "/", paths);
		}
	}

	//----[ Output ]--------------------------------------------------------------
	public void write(File file) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			write(out, "");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void write(Writer out, String indent) throws java.io.IOException {
		out.write(indent + "<" + m_tag + formatAttrString());
		// With neither children nor value, the node is written as <TAG/> and reads back with an
		// empty value.
		if (m_childs.size() == 0 && m_value.length() == 0) {
			out.write("/>\n");
			return;
		}
		// The value comes before the children. Reading back trims the text of a node with
		// children, so spaces at its ends are lost.
		out.write(">" + escape(m_value));
		if (m_childs.size() > 0) {
			out.write("\n");
			for (int i = 0; i < m_childs.size(); i++)
				m_childs.node(i).write(out, indent + "  ");
			out.write(indent);
		}
		out.write("</" + m_tag + ">\n");
	}
	static String escape(String s) {
		// & is replaced first; otherwise the & of entities made by the later replacements would be
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
