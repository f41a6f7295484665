package fentemex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints the whole graph workspace as a single page, scaled to the printable width.
 */
public class GEPrintJob 
        implements Printable {
            
    private static Font fnt = new Font("Helvetica", Font.PLAIN, 24);
    
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        // Only page 0 exists, so the printing system stops after one page.
        if (pageIndex > 0) { return NO_SUCH_PAGE; } else {
            g.setFont(fnt);
            g.setColor(Color.green);
            GEApp.getFrame().vw.getNodes();
            Graphics2D g2 = (Graphics2D)g;
            GEGraphContainer workspace = GEApp.getWorkspace();
            Rectangle r = workspace.getGraphArea();
            BufferedImage img = new BufferedImage((int)r.getWidth() + 6, (int)r.getHeight() + 4, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = img.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
            // Shifts the drawing so the graph area's top-left lands near the image origin, with a
            // margin of 3 and 2 pixels on each side.
            graphics.translate(-r.getX() + 3.0, -r.getY() + 2.0);
            double z = workspace.getZoom();
            boolean aa = workspace.getAA();
            boolean showgrid = workspace.isGridVisible();
            // Renders at zoom 1.0 with antialiasing and no grid so the printout does not depend on
            // the current view; the old settings are saved just above.
            workspace.setZoom(1.0);
            workspace.setAA(true);
            workspace.setGridVisible(false);
            workspace.paint(graphics);
            graphics.dispose();
            // Height keeps the aspect ratio at the printable width: a 394x196 area, 400x200 with
            // its margins, on a 500-wide page is drawn 500x250.
            g2.drawImage(img, (int)pf.getImageableX(), (int)pf.getImageableY(), (int)pf.getImageableWidth(), (int)(img.getHeight() * pf.getImageableWidth() / img.getWidth()), null);
            // Restores the saved view settings; if paint throws, these lines are skipped and the
            // workspace stays at print settings.
            workspace.setZoom(z);
            workspace.setAA(aa);
            workspace.setGridVisible(showgrid);
            return PAGE_EXISTS;
        }
    }
}
