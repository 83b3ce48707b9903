/*
 * Draws a small circle for a vertex whose position is an offset from its first dependent, with the
 * text placed on the side of the circle away from that dependent's drawable. getBounds works out
 * the circle and text positions in absolute coordinates and joins them into bounds. It then
 * rewrites cx, cy, tx and ty relative to bounds, so painting and getCentre depend on getBounds
 * having run first.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class draws the default link note label, which is a circle, with an underneath the unique identifier
 */

public class DefaultDrawLinkNodalVertex extends DrawVertex
{
	/**
	 * radius is worked out once from the starting diameter (10 gives 5), so changing diameter
	 * later leaves it stale.
	 */
	private int diameter = 10, radius = diameter/2;
	private Point sgns = null;
	protected int cx, cy, tx, ty;

	public DefaultDrawLinkNodalVertex(EditorPanel ep, Positionable p, Positionable[] dependent)
	{
		super(ep, p, dependent);
		symbolWidth = diameter;		// These can be overwritten later
		symbolHeight = diameter;
	}

	public Rectangle getBounds()
	{
		// Subtracting the radius makes the summed position the circle's centre rather than its
		// corner; negative corners are clamped to 0.
		cx = dependent[0].getXPos() + p.getXPos() - radius;
		cy = dependent[0].getYPos() + p.getYPos() - radius;
		if (cx < 0) cx = 0;
		if (cy < 0) cy = 0;
		Rectangle innerBounds = new Rectangle(cx, cy, symbolWidth, symbolHeight);
		DrawableVertex jc = ep.getVertexDrawable(dependent[0]);
		if (jc != null)
		{
			Point[] pts = EditorPanel.calcRectangleConnector(jc.getBounds(), innerBounds);
			switch (pts[2].x)			// work out ideal text position based on bounds of circle that are in the other vertex
			{
				// x code 0 centres the text over the circle, 1 puts it to the left, any other
				// value puts it to the right; for y, -1 puts the baseline below the circle, 0
				// centres it, any other value leaves it at the circle's top so the text sits
				// above.
				case 0:
					tx = cx - textWidth/2 + radius;	break;
				case 1:
					tx = cx - textWidth;			break;
				default:
					tx = cx + diameter;				break;
			}
			switch (pts[2].y)
			{
				case -1:
					ty = cy + textHeight + diameter;		break;
				case 0:
					ty = cy + textHeight/2 + radius;		break;
				default:
					ty = cy;								break;
			}
			// The text rectangle reaches up from ty because drawString takes a baseline, not a top
			// edge.
			bounds = (Rectangle)innerBounds.createUnion(new Rectangle(tx, ty - textHeight, textWidth, textHeight));
		}
		else bounds = innerBounds;
		// Conversion to bounds-relative coordinates; ty is also raised by the font descent.
		tx -= bounds.x;
		ty -= (bounds.y + fm.getDescent());
		cx -= bounds.x; cy -= bounds.y;
		return bounds;
	}

	public Point getCentreOffset()
	{
		return new Point(cx + radius, cy + radius);
	}

	public Point getCentre()
	{
		return new Point(bounds.x+cx+radius, bounds.y+cy+radius);
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		g.fillArc(cx, cy, diameter, diameter, 0, 360);
		g.setStroke(standardStroke);
		g.setColor(p.getForegroundColor());
		g.drawArc(cx+1, cy+1, diameter-2, diameter-2, 0, 360);
	}

	public void paintText(Graphics2D g)
	{
		g.setColor(p.getTextColor());
		g.drawString(text, tx, ty);
	}
}
