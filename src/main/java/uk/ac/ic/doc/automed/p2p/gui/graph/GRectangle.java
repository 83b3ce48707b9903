/*
 * Draws a rectangle around a shape's bound, enlarged on every side by the HighlightedWidth gap and
 * optionally filled. Colour and stroke are read from Properties, and the previous Graphics state
 * is restored afterwards. GNode uses it as its default control shape.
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

public class GRectangle extends GShape{
	
	public GRectangle(Point tlPoint, Dimension bound, Properties props){
		super("", tlPoint, bound, props);
	}
	
	protected void redrawMain(Graphics g){
		super.redrawMain(g);
	}
	
	protected void drawMain(Graphics g) {
		super.drawMain(g);
		
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		
		String filledStr = props.getProperty("Filled");
		String gapStr = props.getProperty("HighlightedWidth");
		String colorStr = props.getProperty("FillColor");
		String strokeStr = props.getProperty("StrokeWidth");
		
		boolean filled = false;
		double gap = 5;
		double strokeWidth;
		Color c = color.getBgColor();
		// The default stroke of 3 comes from the default gap, before HighlightedWidth is read.
		strokeWidth = gap - 2;

		if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
		if (gapStr != null) gap = Double.parseDouble(gapStr);
		if (colorStr != null) c = Color.decode("0x"+colorStr);
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);
		
		double w = bound.getWidth();
		double h = bound.getHeight();
		
		Color oldc = g.getColor();
		
		double x = tlPoint.getX();
		double y = tlPoint.getY();
		
		// The gap is added on every side: a top-left of (10,10), a bound of 40 by 20 and a gap of
		// 5 give a rectangle at (5,5) sized 50 by 30.
		double nx = x - gap;
		double ny = y - gap;
		double nw = w + 2*gap;
		double nh = h + 2*gap;
		
		g2.setColor(c);
		g2.setStroke(new BasicStroke((float)strokeWidth));
		
		if (filled) g2.fillRect((int)nx, (int)ny, (int)nw, (int)nh);
		// The outline is drawn whether or not the rectangle is filled.
		g2.drawRect((int)nx, (int)ny, (int)nw, (int)nh);
		
		// restore old settings
		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}

}
