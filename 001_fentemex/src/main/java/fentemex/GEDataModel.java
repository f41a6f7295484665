/*
 * Base data for a graph element: an id, a caption, a description, a reference count, two property
 * trees named "FT" and "DL", and a list of model filters. duplicate builds a new instance of the
 * same runtime class and copies only the caption and description. saveProp and loadProp convert a
 * Property tree to an XmlNode tree and back, recursively. The descriptor methods return a bare
 * "DATA" node that createDescriptor(String) tags with a CLASS attribute.
 */
package fentemex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class GEDataModel 
{
	/**
	 * Taken from UID.pop() at construction; it is kept as a long, but getGuid returns it narrowed
	 * to an int.
	 */
	private   long    guid;
	private   int     m_ref;
	private   String  m_description;
	private   String  m_caption;
	private 	int		m_number;
	protected Property m_ftprop;
	protected Property m_dlprop;
	protected ArrayList m_modelFilters;

 GEDataModel()
 {
 	guid = UID.pop();
 	m_ref         = 0;
 	m_description = "";
   m_caption     = new String("Goal");
   m_number      = 0;
   m_ftprop 		= new Property("FT");
   m_dlprop 		= new Property("DL");
   m_modelFilters = new ArrayList();
 }

 /**
  * Needs a no-argument constructor; the guid, property trees and filters of the copy come from
  * that constructor, not from this object.
  */
 public GEDataModel duplicate()
 {
 	GEDataModel data = null;
 	try{
 	data = (GEDataModel)getClass().newInstance();
  }
  catch (Exception ex)
  {
  }
 	data.setCaption(getCaption());
 	data.setDescription(getDescription());
 	return data;
 }

 public void      setGuid(long g)
 {
 	guid = g;
 }

 public int    getGuid()
 {
 	// The cast keeps only the low 32 bits of the id.
 	return (int)guid;
 }

 public GEToolModel  getToolModel()
 {
 	return null;
 }

 public boolean isFiltered()
 {
 	return false;
 }

 public String getCaption()
 {
  return m_caption;
 }

 public void setCaption(String c)
 {
  m_caption = c;
 }

 public String getDescription()
 {
  return m_description;
 }

 public void setDescription(String s)
 {
  m_description = s;
 }


 public void increaseRefCount()
 {
  m_ref++;
 }

 public void decreaseRefCount()
 {
  m_ref--;
 }

 public int getRefCount()
 {
  return m_ref;
 }




 public XmlNode createDescriptor()
 {
  return new XmlNode("DATA");
 }

 public XmlNode createDescriptor(String cls)
 {
  XmlNode nd = createDescriptor(); 
  if (nd != null)
  nd.setAttr("CLASS",cls);
  return nd;
 }

 public XmlNode getDescriptor()
 {
  return createDescriptor();
 }

 public void setDescriptor(XmlNode nd)
 {
 }

 public Property getDlProperties()
 {
 	return m_dlprop;
 }

 public Property getFtProperties()
 {
 	return m_ftprop;
 }


 public XmlNode saveFtProperties()
 {
 	return saveProp(m_ftprop);
 }

public XmlNode saveDlProperties()
 {
 	return saveProp(m_dlprop);
 }


/**
 * The XML tag is the "$xml" attribute when that is non-empty, otherwise the property name, so a
 * property keyed "0" with $xml "item" is written back as an item element. Attributes starting with
 * "$" are skipped, and child properties are saved recursively.
 */
private XmlNode saveProp(Property prp)
{
	XmlNode newnode = null;
	if (!"".equals(prp.attribute("$xml").m_value))
	{
		newnode = new XmlNode(prp.attribute("$xml").m_value);
	}
	else
		newnode = new XmlNode(prp.getName());
	newnode.setValue(prp.getString(""));

	Set attributes = prp.attributes();
	Iterator it = attributes.iterator();
	while (it.hasNext())
	{
		String key = (String)it.next();
		if (key.startsWith("$"))
		continue;
		newnode.setAttr(key,prp.attribute(key).m_value);
	}
	Set childs = prp.items();
	it = childs.iterator();
	while (it.hasNext())
	{
		String key = (String)it.next();
		newnode.add(saveProp(prp.item(key)));
	}
	return newnode;
}

/**
 * Inverse of saveProp. Given a list element with two item children holding "a" and "b", it returns
 * a property with children named "0" and "1", each carrying $xml "item". Only a leaf node has its
 * text value copied.
 */
Property loadProp(XmlNode xml)
{
	Property prop = new Property(xml.getTag());
	Set attributes = xml.enumAttributes();
	Iterator it = attributes.iterator();
	while (it.hasNext())
	{
		String attribute = (String)it.next();
		prop.add(new Property.Attribute(attribute,xml.getAttr(attribute,"")));
	}
	XmlNodeList childs = xml.getChilds();
	if (childs.size() > 0)
	{
		for (int i = 0; i < childs.size();i++)
		{
			// A tag that repeats (the "item" entries of a list) is keyed by its index, as the
			// editors key them, and kept as "$xml" so that it is written back under that tag.
			Property p = loadProp(childs.node(i));
			if (xml.getChildCount(p.getName()) > 1)
			{
				p.add(new Property.Attribute("$xml", p.getName()));
				p.m_name = String.valueOf(i);
			}
			prop.add(p);

		}
		return prop;
	}
	else
	{
		prop.setValue(xml.getValue(""));
		return prop;
	}
}


/**
 * Returns the live list, so changes made by callers affect this model.
 */
public ArrayList getFilters()
{
	return m_modelFilters;
}

}
