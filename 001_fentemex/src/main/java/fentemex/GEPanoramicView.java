/*
 * Shows a small non-modal window of the whole workspace graph. GraphViewer fills its area white
 * and paints the workspace into it. The dialog asks the viewer to repaint whenever the frame's
 * view reports a graph change or an action event arrives.
 */
package fentemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

class GEPanoramicView
	extends JDialog
	implements ActionListener, GraphChangeListener
{
	Timer m_timer = null;

	static class GraphViewer
		extends JPanel
	{
		public GraphViewer()
		{		
		}
		public GraphViewer(int w, int h)
		{
	    	setPreferredSize(new Dimension(w,h));
		}

		public void paint(Graphics g)
    	{
	        GEGraphContainer workspace = GEApp.getWorkspace();

			Rectangle r = workspace.getGraphRect();

						
    		g.setColor(Color.white);
    		g.fillRect(0, 0, getWidth(), getHeight());

    		// The graph is scaled down to the smaller of graph and window.
    		workspace.paint(g, 0, 0, r.width > getWidth() ? getWidth() : r.width, r.height > getHeight() ? getHeight() : r.height);

    	}
	}

	GraphViewer m_viewer = new GraphViewer();

	public GEPanoramicView(GEFrame frm)
	{
	    super(frm);

	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(m_viewer, BorderLayout.CENTER);
	    setModal(false);
	    setSize(200, 200);
	    show();

	    // The dialog is already shown when it registers, and from then on each graph change calls
	    // graphChanged.
	    GEApp.getFrame().vw.addChangeListener(this);
	}

	public void actionPerformed(ActionEvent evt)
	{
	    m_viewer.repaint();
	}


    public void graphChanged()
    {
    	m_viewer.repaint();
	}
}
