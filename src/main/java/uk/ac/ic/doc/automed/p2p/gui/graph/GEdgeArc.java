/*
 * Draws an edge as a straight line between the two end points that getEndPoints reports, using a
 * colour chosen from the edge's properties and a stroke width from Edge.StrokeWidth (default 1).
 * When Edge.ShowLabel is not false, the label is placed away from the first end point, at a
 * distance equal to the line's length. The caller's colour and stroke are saved first and restored
 * at the end, so drawing one edge leaves the Graphics state unchanged for the next shape.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

public class GEdgeArc extends GEdge {
	public GEdgeArc(String label, Properties props, GNode n1, GNode n2) {
		super(label, props, n1, n2);
	}
	
	protected void drawMain(Graphics g) {
		super.drawMain(g);
		
		Graphics2D g2 = (Graphics2D) g;
		
		Color currentColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		
		String strokeStr = props.getProperty("Edge.StrokeWidth");
		String bstrokeStr = props.getProperty("Edge.BoundBoxStrokeWidth");
		String arrowStr = props.getProperty("Edge.DrawArrow");
		String arrowOpenAngleStr = props.getProperty("Edge.ArrowOpenAngle");
		String arrowHeightStr = props.getProperty("Edge.ArrowHeight");
		
		boolean drawArrow = true;
		
		double bstrokeWidth = 0;
		double strokeWidth = 1;
		double arrowOpenAngle = 20;
		double arrowHeight = 20;
		
		String id = this.getID();

		// Only keys that are present are parsed, and a value that is not a number makes
		// Double.parseDouble throw NumberFormatException.
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);
		if (bstrokeStr != null) bstrokeWidth = Double.parseDouble(bstrokeStr);
		if (arrowStr != null) drawArrow = Boolean.parseBoolean(arrowStr);
		if (arrowHeightStr != null) arrowHeight = Double.parseDouble(arrowHeightStr);
		if (arrowOpenAngleStr != null) arrowOpenAngle = Double.parseDouble(arrowOpenAngleStr);

		
		// bring color settings
		Color bgColor = color.getBgColor();
		// A fill colour keyed by this edge's ID comes first, then the key ".Edge.FillColor", then
		// the background of the colour property; the value is hex digits without a prefix.
		String customBgColor = props.getProperty(id+".Edge.FillColor");
		props.getProperty(id+".Edge.FillColor");

		if (customBgColor == null) customBgColor = props.getProperty(".Edge.FillColor");

		if (customBgColor != null) bgColor = Color.decode("0x"+customBgColor);
		
		g2.setColor(bgColor);
		g2.setStroke(new BasicStroke((float)strokeWidth));

		Point[] endPoints = getEndPoints();
		Point p1 = endPoints[0];
		Point p2 = endPoints[1];

		double x1 = p1.getX();
		double y1 = p1.getY();
		double x2 = p2.getX();
		double y2 = p2.getY();
		
		// s is the edge length, and the label goes s pixels from p1 at 30 degrees above the
		// horizontal: for example p1=(0,0) and p2=(30,40) give s=50 and a baseline near (43,-25).
		double s = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		double x = x1 + s*Math.cos(Math.toRadians(30));
		double y = y1 - s*Math.sin(Math.toRadians(30));
		
		g2.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
		
		String drawLabel = props.getProperty("Edge.ShowLabel", "true");
		if (Boolean.parseBoolean(drawLabel)){
			g2.setColor(color.getFgColor());
			g2.drawString(label, (int)x, (int)y);
		}
		
		g2.setColor(currentColor);
		g2.setStroke(oldStroke);		
	  
	}

}
