/*
 * Draws a rectangular shape over its bound after the parent's drawing, using the "Filled" and
 * "StrokeWidth" properties, and centres the label when "ShowLabel" is true. It takes its colours
 * from the shape's colour set and restores the graphics colour and stroke afterwards.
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

public class Rectangle extends GShape {
	
	public Rectangle(Point tlPoint, Dimension bound, Properties props) {
		this("", tlPoint, bound, props);
	}
	
	public Rectangle(String label, Point tlPoint, Dimension bound, Properties props) {
		super(label, tlPoint, bound, props);		
	}

	@Override
	protected void redrawMain(Graphics g) {
		super.redrawMain(g);
	}
	
	@Override
	protected void drawMain(Graphics g) {
		super.drawMain(g);
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
			
		String filledStr = props.getProperty("Filled");
		String strokeStr = props.getProperty("StrokeWidth");
		boolean filled = false;
		// With gap at 0 the drawn rectangle matches the bound exactly; a positive gap would widen
		// it by gap on every side.
		double gap = 0;
		Color c = color.getBgColor();
		Color fc = color.getFgColor();
		double strokeWidth = 1.0;
		if (filledStr != null)
			filled = Boolean.parseBoolean(filledStr);
		if (strokeStr != null)
			strokeWidth =  Double.parseDouble(strokeStr);

		double w = bound.getWidth();
		double h = bound.getHeight();
		double x = tlPoint.getX();
		double y = tlPoint.getY();
		double nx = x - gap;
		double ny = y - gap;
		double nw = w + (2 * gap);
		double nh = h + (2 * gap);
		g2.setStroke(new BasicStroke((float) strokeWidth));
		// The fill is painted before the outline so that the outline stays visible on top.
		if (filled) {
			g2.setColor(c);
			g2.fillRect((int) nx, (int) ny, (int) nw, (int) nh);
		}
		g2.setColor(fc);
		g2.drawRect((int) nx, (int) ny, (int) nw, (int) nh);
		
		String drawLabelStr = props.getProperty("ShowLabel", "false");
		boolean drawLabel = Boolean.parseBoolean(drawLabelStr);
		if (drawLabel && label != null) {
			// Label is centered within the rectangle.
			double[] lblBounds = getLabelBounds(g);
			double th = lblBounds[1];
			double tw =lblBounds[0];
			// For w=100 and tw=40, insetX is 30. drawString takes the baseline, so for h=50 and
			// th=10, insetY is 25+5=30, which centres the text vertically.
			double insetX = 0.5*(w-tw);
			double insetY = (0.5*h) + (0.5*th);
			int x1 = (int) (x + insetX);
			int y1 = (int) (y+insetY);
			g2.drawString(label, x1, y1);
		}
		// Restoring the colour and stroke keeps later drawing on the same Graphics unaffected.
		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
	}
}
