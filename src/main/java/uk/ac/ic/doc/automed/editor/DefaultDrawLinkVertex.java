/*
 * Draws a diamond-shaped vertex and finds where a line toward another point crosses the diamond's
 * edge, so arcs end on the outline instead of the centre. fillDiamond and drawDiamond are static
 * helpers whose corners are the midpoints of the given rectangle's sides.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * This class draws the default link label, which is a diamond
 */

public class DefaultDrawLinkVertex extends DrawVertex
{
	public DefaultDrawLinkVertex(EditorPanel ep, Positionable p) { super(ep, p); }
	public DefaultDrawLinkVertex(EditorPanel ep, Positionable p, Positionable[] dependent) { super(ep, p, dependent); }

	// Centred on (width/2, height/2). Prefers to use tan(angle between centre of label and other point) to determine which angle to use
	public Point getConnectionPoint(Point other)
	{
		Point cp = getCentre();
		double tanTheta;
		// A vertical line makes tanTheta huge, which drives x toward 0 and leaves y at its cap.
		if (other.x == cp.x) tanTheta = Double.MAX_VALUE;
		else tanTheta = Math.abs((double)(other.y - cp.y) / (other.x - cp.x));
		double tanCA = symbolHeight / (double)symbolWidth;
		double xd = symbolWidth/2.0;
		// Meets the edge y = tanCA*(xd - x) with the ray y = tanTheta*x; for a 20x20 symbol (xd
		// 10, tanCA 1) and a point at 45 degrees (tanTheta 1), x = 5 and y = 5.
		double x = (xd * tanCA) / (tanCA + tanTheta);
		double y = Math.min(xd, x * tanTheta);
		// The signs of the offsets pick the quadrant; the int casts truncate toward zero.
		if (other.y >= cp.y)
		{
			if (other.x >= cp.x) { cp.x = (int) (cp.x + x); cp.y = (int) (cp.y + y);}
			else { cp.x = (int)(cp.x - x); cp.y = (int)(cp.y + y); }
		}
		else
		{
			if (other.x >= cp.x) { cp.x = (int)(cp.x + x); cp.y = (int)(cp.y - y); }
			else { cp.x = (int)(cp.x - x); cp.y = (int)(cp.y - y); }
		}
		return cp;
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		// The fill is inset by 2 pixels so the outline drawn next lies on top of its edge.
		fillDiamond(g, 2, 2, symbolWidth - 4, symbolHeight - 4);
		g.setStroke(standardStroke);
		g.setColor(p.getForegroundColor());
		int ht = 1;
		drawDiamond(g, ht, ht, symbolWidth - ht - 1, symbolHeight - ht - 1);
	}

	public static void fillDiamond(Graphics2D g, int x, int y, int width, int height)
	{
		int dx = width/2, hx = x + dx;
		int dy = height/2, hy = y + dy;
		g.fillPolygon(new int[]{x,x+dx,x+width,x+dx}, new int[]{y+dy,y+height,y+dy,y}, 4);
	}

	public static void drawDiamond(Graphics2D g, int x, int y, int width, int height)
	{
		int dx = width/2, hx = x + dx;
		int dy = height/2, hy = y + dy;
		g.drawPolygon(new int[]{x,x+dx,x+width,x+dx}, new int[]{y+dy,y+height,y+dy,y}, 4);
	}
}
