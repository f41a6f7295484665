/*
 * Named collection of data models that converts to and from a SCENARIO XML node. Each child tag is
 * turned into a model by the matching GEDocument tool class, and the model keeps that node as its
 * descriptor, which getXml writes back. Every constructor also adds a "globals" property under the
 * FT property.
 */
package fentemex;

import java.util.ArrayList;

class GEScenario {
    String    m_name = "";
    Property  m_ftprop = new Property("FT");
    ArrayList m_datalist = new ArrayList();
        
    public GEScenario(String name) {
        m_name = name;
        m_ftprop.add(new Property("globals"));
    }
        
    public GEScenario() {
        m_ftprop.add(new Property("globals"));
    }
        
    /**
     * Copies through s's XML; copyXml does not read the NAME attribute, so the copy's name stays
     * empty.
     */
    public GEScenario(GEScenario s) {
        m_ftprop.add(new Property("globals"));
        copyXml(s.getXml());
    }
        
    public GEScenario(XmlNode ns) {
        m_ftprop.add(new Property("globals"));
        copyXml(ns);
    }
        
    /**
     * Children whose tag has no registered tool class are skipped silently.
     */
    void copyXml(XmlNode ns) {
        ArrayList childs = ns.getChilds();
        int n = childs.size();
        for (int j = 0; j < n; j++) {
            XmlNode data = (XmlNode)childs.get(j);
            GEDocument.ToolClass tc = GEDocument.findToolClass(data.getTag());
            if (tc != null) {
                GEDataModel dm = tc.createDataModel(data);
                dm.setDescriptor(data);
                add(dm);
            }
        }
    }
        
    /**
     * Models with no descriptor are left out, so they are not rebuilt when this XML is read back
     * through copyXml.
     */
    public XmlNode getXml() {
        XmlNode xml = new XmlNode("SCENARIO");
        xml.setAttr("NAME", getName());
        for (int i = 0; i < m_datalist.size(); i++) {
            GEDataModel dm = getData(i);
            XmlNode node = dm.getDescriptor();
            if (node != null) {
                xml.add(node);
            }
        }
        return xml;
    }
    
    public GEDataModel getData(int n) {
        return (GEDataModel)m_datalist.get(n);
    }
        
    public ArrayList enum_(Class cls) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < m_datalist.size(); i++) {
            GEDataModel dm = (GEDataModel)m_datalist.get(i);
            if (cls.isInstance(dm)) {
                list.add(dm);
            }
        }
        return list;
    }
    
    /**
     * Returns the first match, or null when no model has that guid.
     */
    public GEDataModel findData(int uid) {
        for (int i = 0; i < m_datalist.size(); i++) {
            GEDataModel g = (GEDataModel)m_datalist.get(i);
            if (g.getGuid() == uid) {
                return g;
            }
        }
        return null;
    }

    public GEDataModel findDataByCaption(String sz) {
        for (int i = 0; i < m_datalist.size(); i++) {
            GEDataModel g = (GEDataModel)m_datalist.get(i);
            if (g.getCaption().equals(sz)) {
                return g;
            }
        }
        return null;
    }
        
    /**
     * A model already present, judged by equals, is not added a second time.
     */
    public void add(GEDataModel data) {
        if (!m_datalist.contains(data)) {
            m_datalist.add(data);
        }
    }
        
    public void remove(GEDataModel data) {
        m_datalist.remove(data);
    }
        
    public void clear() {
        m_datalist.clear();
    }
    
    /**
     * Returns the live list, so changes made by callers change the scenario.
     */
    public ArrayList getDataList() {
        return m_datalist;
    }
    
    public String getName() {
        return m_name;
    }
        
    public void setName(String name) {
        m_name = name;
    }
        
    public Property getFtProperties() {
        return m_ftprop;
    }
}
