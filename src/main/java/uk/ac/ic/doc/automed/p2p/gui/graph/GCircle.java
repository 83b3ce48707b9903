/*
 * Draws an oval outline, optionally filled, around the shape's bound, pushed out by a gap on every
 * side. The base shape is drawn first. Filled, HighlightedWidth, FillColor and StrokeWidth come
 * from the properties and have defaults. The graphics colour and stroke are put back afterwards.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

/**
 * The highlight ring of a node: an oval enlarged by HighlightedWidth on every side, the oval
 * counterpart of GRectangle.
 */
public class GCircle extends GShape {
	private static final long serialVersionUID = 389278167000012014L;

	/**
	 * Same as the labelled constructor, with an empty label.
	 */
	public GCircle(Point tlPoint, Dimension bound, Properties props) {
		this("", tlPoint, bound, props);
	}

	public GCircle(String label, Point tlPoint, Dimension bound, Properties props) {
		super(label, tlPoint, bound, props);
	}

	/**
	 * Example: bound (10,10) 40x40 with gap 5 gives the oval (5,5) 50x50.
	 */
	protected void drawMain(Graphics g) {
		super.drawMain(g);
		// The base drawing has already run, so a shape without a point or bound skips only the
		// oval.
		if (tlPoint == null || bound == null) return;

		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();

		String filledStr = props.getProperty("Filled");
		String gapStr = props.getProperty("HighlightedWidth");
		String colorStr = props.getProperty("FillColor");
		String strokeStr = props.getProperty("StrokeWidth");

		boolean filled = false;
		// Defaults are a 5-pixel gap, a 3-pixel stroke and the background colour. FillColor is
		// decoded as the digits after the ZEROX prefix.
		double gap = 5;
		double strokeWidth = 3;
		Color c = color.getBgColor();
		if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
		if (gapStr != null) gap = Double.parseDouble(gapStr);
		if (colorStr != null) c = Color.decode(ZEROX + colorStr);
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);

		// Each value is truncated to an int after the gap is applied. For example, x 10 with gap
		// 2.5 gives 7, and width 40 gives 45.
		int nx = (int)(tlPoint.getX() - gap);
		int ny = (int)(tlPoint.getY() - gap);
		int nw = (int)(bound.getWidth() + 2 * gap);
		int nh = (int)(bound.getHeight() + 2 * gap);

		g2.setColor(c);
		g2.setStroke(new BasicStroke((float)strokeWidth));
		// A filled oval is still outlined, so its edge keeps the stroke width.
		if (filled) g2.fillOval(nx, ny, nw, nh);
		g2.drawOval(nx, ny, nw, nh);

		// Restoring the settings keeps later drawing on the same Graphics unaffected.
		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}
}
