/*
 * Draws a pie slice, or just the arc when Filled is false, in the oval given by the shape's point
 * and bound. Angles are fixed at construction, while fill, colour and stroke width are read from
 * the properties on every draw.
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
 * An arc of the oval in the bound, from startAngle over coverAngle degrees (counter-clockwise
 * for positive angles, as Graphics.drawArc). Filled unless Filled is false.
 */
public class GArc extends GShape {
	private static final long serialVersionUID = 389278167000012015L;

	private double startAngle;
	private double coverAngle;

	public GArc(Point tlPoint, Dimension bound, double startAngle, double coverAngle, Properties props) {
		// An arc has an empty label.
		super("", tlPoint, bound, props);
		this.startAngle = startAngle;
		this.coverAngle = coverAngle;
	}

	protected void drawMain(Graphics g) {
		super.drawMain(g);
		if (tlPoint == null || bound == null) return;

		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();

		String filledStr = props.getProperty("Filled");
		String colorStr = props.getProperty("FillColor");
		String strokeStr = props.getProperty("StrokeWidth");

		// Filled by default; the background colour is used unless FillColor is set.
		boolean filled = true;
		double strokeWidth = 1;
		Color c = color.getBgColor();
		if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
		// FillColor is joined to the ZEROX prefix and parsed by Color.decode, which throws
		// NumberFormatException on malformed text.
		if (colorStr != null) c = Color.decode(ZEROX + colorStr);
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);

		g2.setColor(c);
		g2.setStroke(new BasicStroke((float)strokeWidth));
		int x = (int)tlPoint.getX(), y = (int)tlPoint.getY();
		int w = (int)bound.getWidth(), h = (int)bound.getHeight();
		// Angles are cut to whole degrees, so 45.9 becomes 45; fill and outline both use colour c.
		if (filled) g2.fillArc(x, y, w, h, (int)startAngle, (int)coverAngle);
		else g2.drawArc(x, y, w, h, (int)startAngle, (int)coverAngle);

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}
}
