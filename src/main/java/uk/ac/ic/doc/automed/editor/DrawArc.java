/*
 * Paints straight lines between vertex drawables, ending each line at the connection points the
 * two vertices report so lines stop at the symbol outlines. With an owning positionable p, it
 * draws one line from p's drawable to each entry of d in p's foreground colour. With no owner, it
 * joins every pair in d in whatever colour the Graphics already has. The font metrics live in a
 * static field shared by all arcs and reset by each constructor. drawArrow is a standalone helper.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;

/**
 * This class draws links between drawable label objects
 */

public class DrawArc implements DrawableArc
{
	protected Positionable[] d;
	protected EditorPanel ep;
	protected Positionable p;			// null when the arc has no owning vertex

	public Positionable getPositionable() { return p; }
	public Positionable[] getConnectsTo() { return d; }
	protected static FontMetrics fm = null;
	protected static final int thickness = 1;
	protected static final Stroke thickStroke = new BasicStroke(3.0f);
	protected static final Stroke standardStroke = new BasicStroke(1.0f);
	protected static final Stroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
			0.0f, new float[]{4.0f, 4.0f}, 0.0f);

	public DrawArc(EditorPanel ep, Positionable p, Positionable[] d)
	{
		this.p = p;
		this.d = d;
		this.ep = ep;
		// fm is static, so the panel of the most recently built arc decides it for every arc.
		fm = ep.getFontMetrics();
	}

	public DrawArc(EditorPanel ep, Positionable[] d)
	{
		p = null;
		this.d = d;
		this.ep = ep;
		fm = ep.getFontMetrics();
	}

	public void paintComponent(Graphics2D g)
	{
		g.setStroke(standardStroke);
		if (p != null) g.setColor(p.getForegroundColor());
		if (p == null)	// no owning vertex: join every pair of vertices
		{
			// Pairs i<j, so n vertices give n(n-1)/2 lines; for example 4 vertices give 6.
			for (int i = 0; i < d.length - 1; i++)
			{
				DrawableVertex jc1 = ep.getVertexDrawable(d[i]);
				Point centre = jc1.getCentre();
				for (int j = i + 1; j < d.length; j++)
				{
					DrawableVertex jc2 = ep.getVertexDrawable(d[j]);
					// Each end is aimed at the other vertex's centre, so both ends sit on the
					// outlines facing each other.
					Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
					Point cp2 = jc2.getConnectionPoint(centre);
					g.drawLine(cp1.x, cp1.y, cp2.x, cp2.y);
				}
			}
		}
		else
		{
			DrawableVertex jc1 = ep.getVertexDrawable(p);
			Point centre = jc1.getCentre();
			for (int i = 0; i < d.length; i++)
			{
				DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
				Positionable pd = jc2.getPositionable();
				Point pos = pd.getPosition();
				Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
				Point cp2 = jc2.getConnectionPoint(centre);
				g.drawLine(cp1.x, cp1.y, cp2.x, cp2.y);
			}
		}
	}

	public Positionable[] getPositionables() { return d; }

	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int arrowSize)
	{
		// theta points from the tip (x2,y2) back toward the start, so the barbs at plus and minus
		// 30 degrees fan backward; a left-to-right line gives theta = PI and barbs at 150 and 210
		// degrees.
		double theta = Math.atan2(y1 - y2, x1 - x2);
		double t1 = theta + Math.PI/6;
		double t2 = theta - Math.PI/6;
		Polygon arrow = new Polygon(new int[]{x2, x2 + (int)(arrowSize * Math.cos(t1)), x2 + (int)(arrowSize * Math.cos(t2)), x2},
									new int[]{y2, y2 + (int)(arrowSize * Math.sin(t1)), y2 + (int)(arrowSize * Math.sin(t2)), y2}, 4);
		g.drawLine(x1, y1, x2, y2);
		// The polygon is outlined and then filled, giving a solid head in the current colour.
		g.drawPolygon(arrow);
		g.fillPolygon(arrow);
	}
}
