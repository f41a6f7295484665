/*
 * Static drawing helpers for graph edges and labels. They draw arrowheads with a label near the
 * end point and place labels relative to a connector's box. They also find where a line leaves a
 * shape, and wrap text centered in a rectangle.
 */
package fentemex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

class GEPen
{
	static final String[] strSD = { "", "S", "D" };

	static void drawArrow(Graphics g, double x1, double y1, double x2, double y2, GEArc.Connector r)
	{
		drawArrow(g, x1, y1, x2, y2, r, "A");
	}
	static void drawArrow(Graphics g, double x1, double y1, double x2, double y2, GEArc.Connector r, String lbl)
	{
		drawArrow(g, (int)x1, (int)y1, (int)x2, (int)y2, r, lbl);
	}
	/**
	 * The arrowhead is a 60° pie slice of a 24-pixel circle centered on (x2,y2). The slice's start
	 * angle comes from asin(dy/length), mirrored for rightward lines, minus 30 so the slice
	 * straddles the line. A left-to-right horizontal line gives 150..210°, opening back toward the
	 * start; a downward vertical line gives 60..120°, opening upward.
	 */
	static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, GEArc.Connector r, String lbl)
	{
		double lengthX = x2 - x1;
        double lengthY = y2 - y1;
        double lineLength = Math.sqrt(lengthX*lengthX+lengthY*lengthY);     
	    int startAngle = (int)Math.toDegrees( Math.asin(lengthY/lineLength) );
	    if (lengthX>0) startAngle = 180-startAngle-30; else
	    	startAngle = 0+startAngle-30;
	    g.fillArc(
	    	x2-12, 
			y2-12, 
	        24,
	        24,
	        startAngle,
	        60
	    );
	    // The label sits up to 30 pixels back along the line from the end point. A rightward line
	    // gives tx=-30 and ty=0, and a downward one gives tx=0 and ty=-30.
	    double tx = Math.asin(lengthX/lineLength);
        double ty = Math.acos(lengthY/lineLength);         
        tx = -((tx / (Math.PI/2) )*30.0F);
        ty = (ty / (Math.PI/2) - 1.0)*30.0F;
        
        
        g.setFont(g.getFont().deriveFont(Font.PLAIN, 14));
	    g.setFont(g.getFont().deriveFont(Font.BOLD));
	    // The label is drawn in black, then the caller's colour is restored.
	    Color oldc = g.getColor();
        g.setColor(Color.BLACK);
    	g.drawString(lbl, 
            (int)(x2 + tx),
            (int)(y2 + ty)
            );
        g.setColor(oldc);
	}

	/**
	 * Places the label with the same 30-pixel offset as drawArrow, but draws no arrowhead and
	 * keeps the current font and colour.
	 */
	static void drawText(Graphics g, int x1, int y1, int x2, int y2, GERelation.Connector r, String lbl)
	{
		double lengthX = x2 - x1;
	    double lengthY = y2 - y1;
	    double lineLength = Math.sqrt(lengthX*lengthX+lengthY*lengthY);     
     	double tx = Math.asin(lengthX/lineLength);
     	double ty = Math.acos(lengthY/lineLength);         
     	tx = -((tx / (Math.PI/2) )*30.0F);
     	ty = (ty / (Math.PI/2) - 1.0)*30.0F;
    
    
     	g.drawString(lbl, 
	            (int)(x2 + tx),
    	        (int)(y2 + ty)
		);
	}	

	/**
	 * Draws the label at the margin plus half of the connector box's width and height. The arc's
	 * direction decides which of r's coordinates is subtracted from which; for example, with x1=0,
	 * x2=100, y1=0, y2=40 on a right-and-down arc, the label goes at (margin+50, margin+20).
	 */
	static void drawEndText(Graphics g, int dist, GEArc.Connector r, String lbl)
	{
		double lengthX = r.m_arc.getEnd(   	).x - r.m_arc.getStart(   	).x;
	    double lengthY = r.m_arc.getEnd(   	).y - r.m_arc.getStart(   	).y;
	    
	    double lineLength = Math.sqrt(lengthX*lengthX+lengthY*lengthY);
	    
     	double tx = Math.asin(lengthX/lineLength);
     	double ty = Math.acos(lengthY/lineLength);

     	Graphics2D g2 = (Graphics2D)g;
     	double angle = 0.0;
     	
     	if (r.x2 - r.x1 < 0)
     	{
     		angle = Math.PI -  Math.asin(lengthY/lineLength);     	
     	}
     	else
		{		
     		angle =                Math.asin(lengthY/lineLength);
     	}

		// The clip is cleared so the label is not cut off by an earlier clip region.
		g.setClip(null);
		if (lengthX > 0f)
		{
			if (lengthY > 0f)
     			g.drawString(lbl, 
	            GERelation.Connector.margin + (r.x2 - r.x1) / 2,
    	        GERelation.Connector.margin + (r.y2 - r.y1) / 2);
    	    else

    		g.drawString(lbl, 
	            GERelation.Connector.margin + (r.x2 - r.x1) / 2,
    	        GERelation.Connector.margin + (r.y1 - r.y2) / 2);
    	}
    	else
		{
			if (lengthY > 0f)
     			g.drawString(lbl, 
	            GERelation.Connector.margin + (r.x1 - r.x2) / 2,
    	        GERelation.Connector.margin + (r.y2 - r.y1) / 2);
    	    else

     			g.drawString(lbl, 
	            GERelation.Connector.margin + (r.x1 - r.x2) / 2,
    	        GERelation.Connector.margin + (r.y1 - r.y2) / 2);
    	    
    	}
	}

	/**
	 * Like the int variant, except that the horizontal offset is the fraction dist of the width;
	 * dist 0.25 on a width of 100 gives margin+25. The clip is left as it is.
	 */
	static void drawEndText(Graphics g, double dist, GEArc.Connector r, String lbl)
	{
		double lengthX = r.m_arc.getEnd(   	).x - r.m_arc.getStart(   	).x;
	    double lengthY = r.m_arc.getEnd(   	).y - r.m_arc.getStart(   	).y;
	    
	    double lineLength = Math.sqrt(lengthX*lengthX+lengthY*lengthY);
	    
     	double tx = Math.asin(lengthX/lineLength);
     	double ty = Math.acos(lengthY/lineLength);

     	Graphics2D g2 = (Graphics2D)g;
     	double angle = 0.0;
     	
     	if (r.x2 - r.x1 < 0)
     	{
     		angle = Math.PI -  Math.asin(lengthY/lineLength);     	
     	}
     	else
		{		
     		angle =                Math.asin(lengthY/lineLength);
     	}

		if (lengthX > 0f)
		{
			if (lengthY > 0f)
     			g.drawString(lbl, 
	            GERelation.Connector.margin + (int)((r.x2 - r.x1) * dist),
    	        GERelation.Connector.margin + (r.y2 - r.y1) / 2);
    	    else

    		g.drawString(lbl, 
	            GERelation.Connector.margin + (int)((r.x2 - r.x1) * dist),
    	        GERelation.Connector.margin + (r.y1 - r.y2) / 2);
    	}
    	else
		{
			if (lengthY > 0f)
     			g.drawString(lbl, 
	            GERelation.Connector.margin + (int)((r.x1 - r.x2) * dist),
    	        GERelation.Connector.margin + (r.y2 - r.y1) / 2);
    	    else

     			g.drawString(lbl, 
	            GERelation.Connector.margin + (int)((r.x1 - r.x2) * dist),
    	        GERelation.Connector.margin + (r.y1 - r.y2) / 2);
    	    
    	}
	}
	
	/**
	 * Strokes the line into a one-pixel-wide area, subtracts the shape, and walks the remaining
	 * outline. It keeps the first point of each segment that is strictly nearer to P1 than the
	 * best so far, starting from the distance to P2. If no point qualifies, the result stays at
	 * (0,0).
	 */
	static Point2D calcIntersection(Line2D line, Shape shape)
	{
        Area a = new Area(new BasicStroke(1).createStrokedShape(line));
        a.subtract(new Area(shape));
        
        PathIterator pi = a.getPathIterator(null);
        float[] coord = {0,0,0,0,0,0};
        float oldx = 0;
        float oldy = 0;
        Point2D endp = line.getP1();
        double dist = endp.distance(line.getP2());
        Point2D.Double tp=new Point2D.Double();
        Point nearest = new Point();
        while (!pi.isDone())
        {        	
        	// A SEG_CLOSE segment writes no coordinates, so coord still holds the previous
        	// segment's point.
        	pi.currentSegment(coord);
        	tp.x = coord[0];
        	tp.y = coord[1];
        	if (Math.min(dist, endp.distance(tp))!=dist)
        	{
        		dist = Math.min(dist, endp.distance(tp));
        		nearest.x = (int)tp.x;
        		nearest.y = (int)tp.y;
            }
            oldx = coord[0];
        	oldy = coord[1];
        	pi.next();
        }
        a.getBounds();
        return nearest;		
	}
	
	static void drawCenteredText(Graphics2D graphics2D, AttributedString s, Rectangle rect)
	{
		drawCenteredText(graphics2D, s, rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Works in two passes with a wrap width of rw-10. The first pass counts lines and sums their
	 * ascents. The second draws each line horizontally centered at rx+rw/2 and places the
	 * baselines so that the block of ascents is centered on ry+rh/2.
	 */
	static void drawCenteredText(Graphics2D graphics2D, AttributedString s, int rx, int ry, int rw, int rh)
	{
		AttributedCharacterIterator	it = s.getIterator();
        int paragraphStart = it.getBeginIndex();
        int paragraphEnd = it.getEndIndex();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(it, graphics2D.getFontRenderContext());
        float formatWidth  = rw - 10;
        float drawPosY = 0;

        lineMeasurer.setPosition(paragraphStart);
        
        int lines = 0;
        int totalAscent = 0;
        
        while (lineMeasurer.getPosition() < paragraphEnd) {
			lines++;
            TextLayout layout = lineMeasurer.nextLayout(formatWidth); 			
			// totalAscent is an int, so each float ascent is truncated as it is added.
			totalAscent+=layout.getAscent();
			    
        }
        lineMeasurer.setPosition(0);
        while (lineMeasurer.getPosition() < paragraphEnd) {

            TextLayout layout = lineMeasurer.nextLayout(formatWidth);
  			              
 
            float drawPosX;
                 
                drawPosX = formatWidth - layout.getAdvance();

            drawPosY += layout.getAscent();
            layout.draw(graphics2D,
            (rx + rw/2 - layout.getAdvance()/2),
            ry + rh/2+drawPosY-totalAscent/2-layout.getDescent());


            
            


            drawPosY += layout.getDescent() + layout.getLeading();

        }
	}
}
