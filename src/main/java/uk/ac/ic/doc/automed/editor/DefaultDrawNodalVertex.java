/*
 * Draws a rectangular vertex and finds where a line toward another point leaves the rectangle,
 * picking the side by comparing the line's angle with the angle to a corner.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Class draws a rectangle that encloses the unique identifier
 */

public class DefaultDrawNodalVertex extends DrawVertex
{
	public DefaultDrawNodalVertex() { super(); }
	public DefaultDrawNodalVertex(EditorPanel ep, Positionable p) { super(ep, p); }

	public Point getConnectionPoint(Point other)
	{
		Point cp = getCentre();
		double theta = Math.atan2(other.y - cp.y, other.x - cp.x);
		// Screen y grows downward, so a positive theta points below the centre; a 40x20 symbol
		// gives a corner angle of about 0.46 rad.
		double cornerAngle = Math.atan2(symbolHeight, symbolWidth);
		double xd = symbolWidth/2.0, yd = symbolHeight/2.0;
		if ((theta <= cornerAngle) && (theta >= -cornerAngle))	// rhs
		{
			cp.x = (int)(cp.x + xd);
			// yd is truncated to int before it is multiplied by sin(theta).
			cp.y = (int)(cp.y + (int)yd*Math.sin(theta));
		}
		else if ((theta > cornerAngle) && (theta < Math.PI - cornerAngle))	// bottom
		{
			cp.x = (int)(cp.x + (int)xd*Math.cos(theta));
			cp.y = (int)(cp.y + yd);
		}
		else if ((theta < -cornerAngle) && (theta > -Math.PI + cornerAngle))	// top
		{
			cp.x = (int)(cp.x + (int)xd*Math.cos(theta));
			cp.y = (int)(cp.y - yd);
		}
		else						// lhs
		{
			cp.x = (int)(cp.x - xd);
			cp.y = (int)(cp.y + (int)yd*Math.sin(theta));
		}
		return cp;
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		g.fillRect(0, 0, symbolWidth - 2, symbolHeight - 2);
		g.setColor(p.getForegroundColor());
		g.setStroke(standardStroke);
		// The outline is offset by 1 pixel so the stroke stays inside the symbol area.
		g.drawRect(1, 1, symbolWidth - 2, symbolHeight - 2);
	}
}
