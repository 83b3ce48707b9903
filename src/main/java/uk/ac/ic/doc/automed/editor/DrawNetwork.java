package uk.ac.ic.doc.automed.editor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class draws a network node: a box listing the database source names, with a
 * coloured bar holding a small network symbol on the left.
 */

public class DrawNetwork extends DrawVertex
{
	private String[] dsNames;
	public static final int INDENT = 50;
	private static final int DRAW_UNIT = 10;

	/**
	 * Only the position is recomputed. Width and height are fixed in the constructor, and the
	 * corner is clamped to 0.
	 */
	public Rectangle getBounds()
	{
		Point dp = p.getAbsolutePosition();
		bounds.x = Math.max(0, dp.x);	// Bound from below.
		bounds.y = Math.max(0, dp.y);

		return bounds;
	}

	public DrawNetwork(EditorPanel ep, Positionable p)
	{
		super(ep, p);
		// One line per '#'-separated source name.
		dsNames = p.getLabel().split("#"); 		// draw a box big enough to hold the names of the database sources
		symbolWidth = 0;
		for (int i = 0; i < dsNames.length; i++) symbolWidth = Math.max(symbolWidth, fm.stringWidth(dsNames[i]));
		symbolWidth += INDENT + DRAW_UNIT;	// room for the left bar and a bit of white space on the right
		bounds.width = symbolWidth;
		// Each name takes one ascent, plus DRAW_UNIT padding. The height is at least INDENT so the
		// symbol, which reaches 4*DRAW_UNIT, fits. For example, 3 names with ascent 12 give 46,
		// which is raised to 50.
		symbolHeight = dsNames.length * fm.getAscent() + DRAW_UNIT;
		if (symbolHeight < INDENT) symbolHeight = INDENT;
		bounds.height = symbolHeight;
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		g.fillRect(0, 0, INDENT, bounds.height);
		g.setColor(Color.WHITE);
		g.fillRect(INDENT, 0, symbolWidth - 2 - INDENT, symbolHeight - 2);
		g.setColor(p.getForegroundColor());
		g.setStroke(standardStroke);
		g.drawRect(1, 1, symbolWidth - 2, symbolHeight - 2);	// one surrounding box
		g.drawLine(INDENT, 0, INDENT, bounds.height);		// edge of the LHS bar
		// Three boxes sit at (10,10), (30,10) and (10,30), joined by lines at x=15 and y=15 across
		// the gaps, all inside the INDENT-wide bar.
		drawSmallBox(g, DRAW_UNIT, DRAW_UNIT); //draw small network symbol
		drawSmallBox(g, 3*DRAW_UNIT, DRAW_UNIT);
		drawSmallBox(g, DRAW_UNIT, 3*DRAW_UNIT);
		g.drawLine(DRAW_UNIT + 5, 2*DRAW_UNIT, DRAW_UNIT + 5, 3*DRAW_UNIT);
		g.drawLine(2*DRAW_UNIT, DRAW_UNIT + 5, 3*DRAW_UNIT, DRAW_UNIT + 5);
	}

 	private void drawSmallBox(Graphics2D g, int x, int y) {
		g.setColor(Color.WHITE);
		g.fillRect(x, y, DRAW_UNIT, DRAW_UNIT);
		g.setColor(p.getForegroundColor());
		g.drawRect(x, y, DRAW_UNIT, DRAW_UNIT);
	}

	public void paintText(Graphics2D g)
	{
		g.setColor(p.getTextColor());
		// x = 55 is INDENT + 5, just right of the bar.
		for (int i = 0; i < dsNames.length; i++) g.drawString(dsNames[i], 55, 5 + (i + 1) * fm.getAscent());
	}
}
