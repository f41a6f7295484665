/*
 * Summary view showing an HTML text editor above one row per document graph, each row holding a
 * 200x200 snapshot and an HTML caption. The panel is rebuilt each time the view is activated.
 * Building each graph row temporarily swaps that graph into the shared workspace and then swaps
 * the previous one back. A toolbar button applies bold to the editor's selected text.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class GESummaryView implements GEView {
    JPanel    m_panel;
    SummaryPanel      m_summary = new SummaryPanel(this);
    JToolBar  m_toolbar = new JToolBar();
    JTextPane m_editor = new JTextPane();
        
    /**
     * Label that draws its image scaled to fit, keeping the aspect ratio.
     */
    static class ImageLabel extends JLabel {
        Image m_img = null;
        private final GESummaryView outer;
            
        public ImageLabel(GESummaryView outer, Image img) {
            this.outer = outer;
            m_img = img;
            setPreferredSize(new Dimension(m_img.getWidth(null), m_img.getHeight(null)));
        }

        public void paint(Graphics g) {
            // Width is the smaller of the label width and the width that fits the label height. A
            // 200x200 image in a 300x100 label gives gw = min(300, 100) = 100 and is drawn
            // 100x100.
            int gw = Math.min(getWidth(), m_img.getWidth(null) * getHeight() / m_img.getHeight(null));
            g.drawImage(m_img, 0, 0, gw, m_img.getHeight(null) * gw / m_img.getWidth(null), null, null);
        }
    }
        
    /**
     * Base for toolbar and menu commands: subclasses override action and may override createButton
     * or createMenu. The add methods create the control, attach it and route its event to action.
     */
    class CommandListener implements MouseListener, ActionListener {
            
        AbstractButton add(JToolBar tbr, AbstractButton btn) {
            tbr.add(btn);
            btn.addMouseListener(this);
            return btn;
        }
            
        AbstractButton add(JToolBar tbr) {        
            return add(tbr, createButton());
        }
            
        JMenuItem add(JMenu menu) {
            JMenuItem item = createMenu();
            menu.add(item);
            item.addActionListener(this);
            return item;
        }

        public void mouseClicked(MouseEvent evt) {
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseExited(MouseEvent evt) {
        }

        public void mousePressed(MouseEvent evt) {
        }

        /**
         * Toolbar buttons act on mouse release rather than through an action listener.
         */
        public void mouseReleased(MouseEvent evt) {
            action();
        }

        public void actionPerformed(ActionEvent evt) {
            action();
        }
            
        public AbstractButton createButton() {
            return new JButton();
        }
            
        public void action() {
        }
        
        public JMenuItem createMenu() {
            return new JMenuItem();
        }
    }

    class FontBold extends CommandListener {
        public void action() {
            SimpleAttributeSet bold = new SimpleAttributeSet();
            StyleConstants.setBold(bold, true);
            // Passing false merges bold into the selection's existing attributes instead of
            // replacing them.
            m_editor.setCharacterAttributes(bold, false);
        }
        
        public AbstractButton createButton() {
            JButton btn = new JButton();
            btn.setToolTipText("a");
            return btn;
        }
    }
        
    static class SummaryPanel extends JPanel {
        private final GESummaryView outer;
            
        /**
         * Row for one graph. The constructor saves the current graph from the workspace, clears
         * the workspace, loads the named graph to snapshot it, then clears again and reloads the
         * previous graph by name, so the workspace ends on the graph it started with.
         */
        static class GraphPanel extends JPanel {
            private final SummaryPanel summaryPanel;

            public GraphPanel(SummaryPanel summaryPanel, String graphname) {
                this.summaryPanel = summaryPanel;
                GEDocument doc = GEApp.getDocument();
                String oldgraph = doc.getGraph().getName();
                doc.getGraph().save(GEApp.getWorkspace());
                GEApp.getWorkspace().removeAll();
                doc.selectGraph(doc.getGraph(graphname));
                doc.getGraph().load(GEApp.getWorkspace());
                setLayout(new BorderLayout());
                // The snapshot has to be taken while the named graph is loaded, before the restore
                // below.
                add(new ImageLabel(summaryPanel.outer, GEApp.getWorkspace().createSnapshot(200, 200)), BorderLayout.WEST);
                add(new JEditorPane("text/html", "<B>" + graphname + "</b><br>Descrizione"), BorderLayout.CENTER);
                        
                GEApp.getWorkspace().removeAll();
                doc.selectGraph(doc.getGraph(oldgraph));
                doc.getGraph().load(GEApp.getWorkspace());
            }
        }
            
        public SummaryPanel(GESummaryView outer) {
            this.outer = outer;
        }
            
        /**
         * Clears and rebuilds every row: the editor first, then one row per graph, in a
         * single-column grid with 50-pixel gaps. The editor's background is set to the panel's
         * white.
         */
        public void init() {
            removeAll();
            setBackground(Color.WHITE);
            String[] graphs = GEApp.getDocument().enumGraphs();
            setLayout(new GridLayout(1 + graphs.length, 1, 50, 50));
            outer.m_editor.setContentType("text/html");
            outer.m_editor.setBackground(getBackground());
            add(outer.m_editor);
            for (int i = 0; i < graphs.length; i++) {
                add(new GraphPanel(this, graphs[i]));
            }
        }
    }
        
    public GESummaryView() {
        m_panel = new JPanel();
        m_panel.setLayout(new BorderLayout());
        JScrollPane scr = new JScrollPane();
        scr.getViewport().add(m_summary);
        
        // Toolbar
        CommandListener cmd = new FontBold();
        cmd.add(m_toolbar);
        m_toolbar.add(new JButton()); 
        m_toolbar.add(new JButton());
        m_toolbar.add(new JButton());
        
        m_panel.add(m_toolbar, BorderLayout.NORTH);
        m_panel.add(scr, BorderLayout.CENTER);
    }
        
    /**
     * Shows a wait cursor while init rebuilds the rows, since each graph row loads two graphs into
     * the workspace.
     */
    public void evtActivated() {
        GEApp.getFrame().setCursor(Cursor.WAIT_CURSOR);
        m_summary.init();
        GEApp.getFrame().setCursor(Cursor.DEFAULT_CURSOR);
    }
        
    public void evtDeactivated() {
    }
        
    public void evtRefresh() {
    }
        
    public Component getComponent() {
        return m_panel;
    }
        
    public String getTitle() {
        return "Summary";
    }
        
    public void readSettings(XmlNode node) {
    }
        
    public void writeSettings(XmlNode node) {
    }
        
    public ImageIcon getIcon() {
        return GEApp.loadIcon("view-summary.png");
    }
        
    public String getTooltip() {
        return "View or edit document summary";
    }
        
}
