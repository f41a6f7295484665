/*
 * Holds a project's folder, GEApp.location by default, and the project XML that open loads and
 * whose FILE children enumFiles lists.
 */
package fentemex;

import java.io.File;

class GEProject {
    File      m_location = GEApp.location;
    XmlNode   m_xml = null;
    
    public GEProject() {
    }
    
    public GEProject(File d) {
        m_location = d;
    }
    
    public void open(String fname) {
        m_xml = new XmlNode(new File(fname));
    }
    
    /**
     * Call open first; m_xml is null until then.
     */
    public XmlNodeList enumFiles() {
        return m_xml.getChilds("FILE");
    }
    
    public File getLocation() {
        return m_location;
    }
}
