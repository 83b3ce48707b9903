package uk.ac.ic.doc.automed.editor;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * This class draws a Positionable as a box holding its label. The subclasses draw the symbols of
 * the constructs; they paint in local coordinates, the EditorPanel having moved the origin to the
 * corner of getBounds().
 */

public class DrawVertex implements DrawableVertex
{
	protected Positionable p;
	protected Positionable[] dependent;
	protected EditorPanel ep;
	/**
	 * Shared by all vertices, as in DrawArc; the panel's constructors set it before any drawable is
	 * built, since some subclasses read it in field initialisers.
	 */
	protected static FontMetrics fm = null;
	protected Rectangle bounds = new Rectangle();
	protected int symbolWidth, symbolHeight, textWidth, textHeight;
	protected String text = "";
	protected static final int PADDING = 14;
	protected static final Stroke thickStroke = new BasicStroke(3.0f);
	protected static final Stroke standardStroke = new BasicStroke(1.0f);
	protected static final Stroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
			0.0f, new float[]{4.0f, 4.0f}, 0.0f);

	/** The caller sets p, ep and fm. */
	public DrawVertex() { }

	public DrawVertex(EditorPanel ep, Positionable p) { this(ep, p, null); }

	public DrawVertex(EditorPanel ep, Positionable p, Positionable[] dependent)
	{
		this.ep = ep;
		this.p = p;
		this.dependent = dependent;
		// fm is static and shared, so it is refreshed from this panel before setText measures the
		// label; every vertex built afterwards measures with this font.
		fm = ep.getFontMetrics();
		setText(p.getLabel());
		// The box is the label plus PADDING each way; for example, a label 40 wide and 16 high
		// gives a 54 by 30 symbol.
		symbolWidth = textWidth + PADDING;
		symbolHeight = textHeight + PADDING;
		bounds.width = symbolWidth;
		bounds.height = symbolHeight;
	}

	public void setText(String text)
	{
		this.text = (text == null) ? "" : text;
		textWidth = fm.stringWidth(this.text);
		textHeight = fm.getHeight();
	}

	public Positionable getPositionable() { return p; }

	/**
	 * The symbol is centred on the absolute position of p; the corner is clamped at 0.
	 */
	public Rectangle getBounds()
	{
		Point ap = p.getAbsolutePosition();
		Point off = getCentreOffset();
		// Clamping keeps symbols on the canvas, but a clamped vertex's centre then no longer
		// matches p's absolute position.
		bounds.x = Math.max(0, ap.x - off.x);
		bounds.y = Math.max(0, ap.y - off.y);
		return bounds;
	}

	public Point getCentreOffset() { return new Point(symbolWidth/2, symbolHeight/2); }

	public Point getCentre()
	{
		Rectangle r = getBounds();
		Point off = getCentreOffset();
		return new Point(r.x + off.x, r.y + off.y);
	}

	/**
	 * The point where the line from the centre towards other leaves the symbol's box.
	 */
	public Point getConnectionPoint(Point other)
	{
		Point cp = getCentre();
		double dx = other.x - cp.x, dy = other.y - cp.y;
		// With no direction to follow, the centre is returned, which also keeps dx and dy out of
		// the divisions below.
		if (dx == 0 && dy == 0) return cp;
		double xd = symbolWidth/2.0, yd = symbolHeight/2.0;
		// The ray leaves through the side it reaches first.
		double t = Math.min(dx == 0 ? Double.MAX_VALUE : xd/Math.abs(dx), dy == 0 ? Double.MAX_VALUE : yd/Math.abs(dy));
		// For example, with a 54 by 30 box, dx 100 and dy 10, t = min(27/100, 15/10) = 0.27, so
		// the point is 27 right and 2 down from the centre, on the right side.
		return new Point((int)(cp.x + dx*t), (int)(cp.y + dy*t));
	}

	/**
	 * For wide boxes: the point of the box's outline nearest to other, so the attachment slides
	 * along the edge instead of aiming at the centre. Inside the box, the centre.
	 */
	public Point getConnectionPointMovableCentre(Point other)
	{
		Rectangle r = getBounds();
		int x = Math.max(r.x, Math.min(other.x, r.x + symbolWidth));
		int y = Math.max(r.y, Math.min(other.y, r.y + symbolHeight));
		// A point inside or on the box gives the centre, so the arc does not collapse to zero
		// length.
		if (x == other.x && y == other.y) return getCentre();
		return new Point(x, y);
	}

	public void paintComponent(Graphics2D g)
	{
		paintSymbol(g);
		paintText(g);
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		// The fill ends at symbolWidth-3 and the outline at symbolWidth-1, so both stay inside the
		// bounds.
		g.fillRect(0, 0, symbolWidth - 2, symbolHeight - 2);
		g.setColor(p.getForegroundColor());
		g.setStroke(standardStroke);
		g.drawRect(1, 1, symbolWidth - 2, symbolHeight - 2);
	}

	public void paintText(Graphics2D g)
	{
		g.setColor(p.getTextColor());
		// The text is centred on the box; adding the ascent turns its top edge into the baseline
		// drawString expects.
		g.drawString(text, (symbolWidth - textWidth)/2, (symbolHeight - textHeight)/2 + fm.getAscent());
	}
}
