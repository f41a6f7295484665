package fentemex;

import java.awt.Component;

import javax.swing.ImageIcon;

/**
 * A view of the document shown as one tab of the main window.
 */
interface GEView {
	/**
	 * The component placed in the tab; the title, tooltip and icon label that tab.
	 */
	public Component getComponent();
	public String getTitle();
	public String getTooltip();
	public ImageIcon getIcon();
	public void readSettings(XmlNode node);
	public void writeSettings(XmlNode node);
	public void evtActivated();
	public void evtDeactivated();
	public void evtRefresh();
}
