/*
 * Draws a schema vertex as a circle (type 0 small, type 1 large) or a cylinder (type 3), with its
 * text to the right and sizes chosen from the type. The type comes from treating p as a Schema. If
 * that fails, or the type is any other value, the constructor prints a message and returns early,
 * and painting falls back to DrawVertex. getBounds places p's absolute position at the symbol
 * centre (cx, cy).
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import uk.ac.ic.doc.automed.reps.Schema;

/**
 * This class draws schema vertices
 */

public class DrawSchema extends DrawVertex
{
	public static final int STORED_SCHEMA_SIZE = 40;
	public static final int VIRTUAL_SCHEMA_SIZE = 15;
	protected int diameter;				// symbol width without the text
	protected int tx, ty, cx, cy;
	protected int type = -1;

	public DrawSchema(EditorPanel ep, Positionable p)
	{
		super(ep, p);
		try
		{
			// Any exception, including a ClassCastException when p is not a Schema, leaves type at
			// -1.
			type = ((Schema)p).getType();
		}
		catch (Exception e)
		{
		}
		switch (type)
		{
			case 0:
				symbolWidth = VIRTUAL_SCHEMA_SIZE; symbolHeight = VIRTUAL_SCHEMA_SIZE; break;
			case 1:
				symbolWidth = STORED_SCHEMA_SIZE; symbolHeight = STORED_SCHEMA_SIZE; break;
			case 3:
				symbolWidth = STORED_SCHEMA_SIZE; symbolHeight = STORED_SCHEMA_SIZE; break;
			default:
				System.out.println("Problem with " + type);
				// The early return skips setting diameter, tx, ty, cx and cy, so they stay 0.
				return;
		}
		diameter = symbolWidth;
		tx = symbolWidth + 3;
		ty = symbolHeight/2 + fm.getDescent();
		// Example: type 1 with textWidth 60 gives diameter 40, tx 43, symbolWidth 103, cx 20, cy
		// 20.
		symbolWidth = symbolWidth + textWidth + 3;	// room for the text to the right of the symbol
		bounds.width = symbolWidth;
		bounds.height = symbolHeight;
		cx = diameter / 2;
		cy = symbolHeight / 2;
	}

	public void paintSymbol(Graphics2D g)
	{
		Color bg, fg;
		bg = ep.getBackgroundColor(p);
		fg = ep.getForegroundColor(p);
		if (bg == null) bg = Color.WHITE;
		if (fg == null) fg = Color.BLACK;
		switch (type)
		{
			case 0:
			case 1:
				g.setColor(bg);
				g.fillArc(0, 0, diameter, diameter, 0, 360);
				g.setColor(fg);
				g.setStroke(standardStroke);
				g.drawArc(1, 1, diameter - 2, diameter - 2, 0, 360);
				break;
			case 3:
				// The order matters: the body rectangle painted after the bottom ellipse outline
				// covers that ellipse's upper half, leaving only its lower curve visible, and the
				// top ellipse and side lines are then drawn over the body.
				g.setColor(bg);
				g.fillArc(0, 0, diameter, diameter/3, 0, 360);
				g.fillArc(0, 2*symbolHeight/3, diameter-1, diameter/3, 0, 360);
				g.setColor(fg);
				g.setStroke(standardStroke);
				g.drawArc(0, 2*diameter/3, diameter-1, (diameter-1)/3, 0, 360);
				g.setColor(bg);
				g.fillRect(0, symbolHeight/6, diameter, 2*symbolHeight/3);
				g.setColor(fg);
				g.setStroke(standardStroke);
				g.drawArc(0, 0, diameter, (diameter-1)/3, 0, 360);
				g.drawLine(0, symbolHeight/5, 0, 5*symbolHeight/6);
				g.drawLine(diameter, symbolHeight/5, diameter, 5*symbolHeight/6);
				break;
			default:
				super.paintSymbol(g);
				break;
		}
	}

	public void paintText(Graphics2D g)
	{
		if (type >= 0)
		{
			g.setColor(p.getTextColor());
			g.drawString(text, tx, ty);
		}
		else super.paintText(g);
	}

	public Point getConnectionPoint(Point other)
	{
		switch (type)
		{
			case 3:
				return super.getConnectionPoint(other);
			default:
				return super.getConnectionPoint(other);
		}
	}

	public Rectangle getBounds()
	{
		Point dp = p.getAbsolutePosition();
		// Clamping keeps the symbol off negative coordinates, so near the top or left edge the
		// centre no longer sits on p's position.
		bounds.x = Math.max(0, dp.x - cx);	// Bound from below.
		bounds.y = Math.max(0, dp.y - cy);

		return bounds;
	}

	public Point getCentreOffset() { return new Point(cx, cy); }
	/**
	 * Adds the centre offset to the bounds origin set by the latest getBounds call.
	 */
	public Point getCentre() { return new Point(bounds.x + cx, bounds.y + cy); }
}
