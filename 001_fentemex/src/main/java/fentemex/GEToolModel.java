package fentemex;

import javax.swing.ImageIcon;

/**
 * Factory for a tool's node object, data model and icon.
 */
interface GEToolModel {
    public abstract GEObject createInstance();
    public abstract ImageIcon getIcon();
    public abstract GEDataModel createData();
}
