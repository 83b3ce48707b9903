/*
 * Draws either a thin band along the diagonal from the shape's top-left point to its bottom-right
 * corner, tilted by Line.TiltAngle, or only the label text when a label is set. Width, fill,
 * colour and stroke come from the Properties given, and the Graphics colour and stroke are
 * restored after rendering.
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

public class GLine extends GShape{
	public GLine(Point p, Dimension bound, Properties props) {
		this("", p, bound, props);
	}
	public GLine(String label, Point p, Dimension bound, Properties props) {
		super(label, p, bound, props);
	}
	protected void redrawMain(Graphics g) {
		super.redrawMain(g);
	}
	
	
	
	protected void drawMain(Graphics g) {
		super.drawMain(g);
		
		Graphics2D g2 = (Graphics2D) g;		
		Color currentColor = g.getColor();
		Stroke oldStroke = g2.getStroke();
								
		// read the properties
		String filledStr = props.getProperty("Filled");
		String gapStr = props.getProperty("HighlightedWidth");
		String colorStr = props.getProperty("FillColor");
		String strokeStr = props.getProperty("StrokeWidth");
		String tiltAngleStr = props.getProperty("Line.TiltAngle");
		
		double tiltAngle = 45; //Only degree is taken 
		if (tiltAngleStr != null) tiltAngle = Double.parseDouble(tiltAngleStr);

		boolean filled = false;
		double gap = 5;

		Color c = color.getBgColor();
		// The default stroke of 3 is worked out from the default gap before HighlightedWidth is
		// read, so a custom gap leaves the stroke at 3 unless StrokeWidth is also given.
		double strokeWidth = gap - 2;

		if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
		if (gapStr != null) gap = Double.parseDouble(gapStr);
		if (colorStr != null) c = Color.decode("0x"+colorStr);
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);

		// calculate
		double tlx = tlPoint.getX();
		double tly = tlPoint.getY();
		double w1 = bound.getWidth();
		double h1 = bound.getHeight();

		// zX and zY shift each end by half the gap at right angles to a line tilted tiltAngle
		// degrees. With the defaults (gap 5, tilt 45) both are about 1.77, so the two corners at
		// each end sit about 1.77 pixels to either side.
		double zX = 0.5*gap*Math.cos(Math.toRadians(90 - tiltAngle));
		double zY = 0.5*gap*Math.sin(Math.toRadians(90 - tiltAngle));

		int[] X = {(int)(tlx -zX), (int)(tlx+zX), (int)(tlx+w1+zX), (int)(tlx+w1-zX)};
		int[] Y = {(int)(tly+zY), (int)(tly-zY), (int)(tly+h1-zY), (int)(tly+h1+zY)};
		
		// Render
		g2.setColor(c);
		g2.setStroke(new BasicStroke((float)strokeWidth));

		// A non-empty label replaces the band: only the text is drawn, never the polygon.
		if (label != null && label.length()>0){
			Point center = this.getCenter();
			// A tilt that is a multiple of 180 raises the label 22 pixels above the centre, and
			// any other tilt puts it at the centre.
			if ((tiltAngle % 180) == 0){
				g2.drawString(label, (int)center.getX(), (int)center.getY() - 22);				
			}else{
				g2.drawString(label, (int)center.getX(), (int)center.getY());
			}
		}else{
			 if (filled){
				  g2.fillPolygon(X, Y, X.length);
				}else{
				  g2.drawPolygon(X, Y, X.length);
				}
		}
		
		// Restore to what it was
		g2.setColor(currentColor);
		g2.setStroke(oldStroke);
	}
}
