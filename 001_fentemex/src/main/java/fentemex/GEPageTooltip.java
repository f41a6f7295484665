/*
 * Tooltip component that wraps its text with LineBreakMeasurer, sizes itself to the text and
 * paints it on a translucent yellow rounded box. Every paint lays the text out again:
 * prepareForPaint counts lines at the current width, paint2 resizes the component and paintTip
 * draws each line centred horizontally. show moves it to child index 0, the front of the z-order,
 * and hide moves it back near the end. contains always returns false, so the tooltip never reports
 * a hit.
 */
package fentemex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

class GEPageTooltip extends GEMetaObject {
	AttributedString m_string = null;
	LineBreakMeasurer lineMeasurer = null;
	int paragraphStart = 0; 
	int paragraphEnd = 0;
	float formatWidth = 0;
	float drawPosY = 0;
	int totalAscent = 0;
	double lineHeight = 0;
	boolean m_needRecalc = true;
	static Color TransparentYellow = new Color(0xFF, 0xFF, 0xCC, 180);
	public GEPageTooltip(String tip) {
		// With empty text, m_string stays null and paint draws nothing.
		if (tip.length() > 0) setText(tip);
	}
	public void setText(String tip) {
		m_string = new AttributedString(tip);
		m_string.addAttribute(TextAttribute.FAMILY, "Helvetica");
		m_needRecalc = true;
	}
	public void paint2(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		int lines = prepareForPaint(g2, m_string, new Rectangle(0, 0, getWidth(), getHeight()));
		// Height is one line more than the text needs, which leaves padding; lineHeight comes from
		// the last line that was laid out.
		int calcHeight = (int)((lines + 1) * lineHeight);
		int calcWidth = getWidth();
		// Integer division makes the ratio less than 1 when the box is narrower than it is tall.
		// In that case the box becomes a square of side calcHeight and the text is laid out again.
		// For example, width 40 with 3 lines of 15 gives height 60; 40/60 = 0, so the box becomes
		// 60x60, the text is relaid at 50 px, and 2 lines give a final size of 60x45.
		if (calcWidth / calcHeight < 1) {
			calcWidth = calcHeight = calcHeight;
			setSize(calcWidth, calcHeight);
			lines = prepareForPaint(g2, m_string, new Rectangle(0, 0, getWidth(), getHeight()));
			calcHeight = (int)((lines + 1) * lineHeight);
		} 
		setSize(calcWidth, calcHeight);
		m_needRecalc = false;
		g.setColor(TransparentYellow);
		g.fillRoundRect(0,0, getWidth(), getHeight(), 15, 15);
		g.setColor(Color.BLACK);
		paintTip(g2, m_string, new Rectangle(0, 0, getWidth(), getHeight()));
	}
	public void show() {
		// Removing the component and adding it again at index 0 puts it first among the siblings,
		// which AWT paints on top.
		Container parent = getParent();
		parent.remove(this);
		parent.add(this, 0);
		super.show();
	}
	/**
	 * Back in front of the page while hidden, so the view's back slots stay where its callers
	 * count them (count-2).
	 */
	public void hide() {
		super.hide();
		Container parent = getParent();
		if (parent == null) return;
		parent.remove(this);
		// After removal, getComponentCount() - 1 inserts it just before the last remaining child,
		// keeping the back slots where callers expect them.
		parent.add(this, parent.getComponentCount() - 1);
	}
	public void paint(Graphics g) {
		if (m_string != null) paint2(g);
	}
	public boolean contains(int x, int y) {return false; }
	/**
	 * Lays out the text at the given width less a 10 px margin and returns the number of lines. totalAscent
	 * adds up the line ascents, which paintTip uses to centre the text vertically.
	 */
	protected int prepareForPaint(Graphics2D graphics2D, AttributedString s, Rectangle rect) {
		AttributedCharacterIterator it = s.getIterator();
		paragraphStart = it.getBeginIndex();
		paragraphEnd = it.getEndIndex();
		lineMeasurer = new LineBreakMeasurer(it, graphics2D.getFontRenderContext());
		Dimension size = rect.getSize();
		size.height -= 10;
		formatWidth = (float)size.width - 10;
		drawPosY = 0;
		lineMeasurer.setPosition(paragraphStart);
		int lines = 0;
		totalAscent = 0;
		// Each pass takes one wrapped line at formatWidth, which is the width less a 10 px margin,
		// until the whole iterator has been used.
		while (lineMeasurer.getPosition() < paragraphEnd) {
			++lines;
			TextLayout layout = lineMeasurer.nextLayout(formatWidth);
			totalAscent += layout.getAscent();
			lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
		return lines;
	}
	protected void paintTip(Graphics2D graphics2D, AttributedString s, Rectangle rect) {
		drawPosY = 10;
		// Rewinds the measurer that prepareForPaint built, so the lines are drawn with the same
		// string and width used to size the box.
		lineMeasurer.setPosition(0);
		while (lineMeasurer.getPosition() < paragraphEnd) {
			TextLayout layout = lineMeasurer.nextLayout(formatWidth);
			float drawPosX = formatWidth - layout.getAdvance();
			// x centres each line on its own advance; y starts each line drawPosY below the
			// middle, then shifts up by half the total ascent and by the line's descent so the
			// text block sits around the vertical centre.
			layout.draw(graphics2D, rect.x + rect.width / 2 - layout.getAdvance() / 2, rect.y + rect.height / 2 + drawPosY - totalAscent / 2 - layout.getDescent());
			drawPosY += layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
	}
}
