/*
 * Draws an edge between two nodes as a filled pie wedge of the circle whose diameter joins the two
 * node centres, taking both nodes from an existing edge. draw works out the centres, then the
 * circle's bounding square, then a start angle chosen by the quadrant that the second node lies
 * in, and fills coverAngle degrees of that circle. The colour comes from an Edge.FillColor
 * property keyed by the edge's ID or from the general one, and the Graphics colour and stroke are
 * restored at the end.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.io.Serializable;
import java.util.Properties;

public class GPolyArcEdge extends GEdge implements Serializable{
	private static final long serialVersionUID = 389278167000012012L;
	
	private Double startAngle;
	private double coverAngle;

	private GEdge existingEdge;
	private GraphComponent gc;
	
	public GPolyArcEdge(String label, GEdge existingEdge, Double startAngle, double coverAngle, Properties props) {
		// The new edge shares both end nodes with existingEdge, which must not be null.
		super(label, props, existingEdge.getNode(0), existingEdge.getNode(1));
		this.startAngle = startAngle;
		this.coverAngle = coverAngle;		
		this.existingEdge = existingEdge;
	}
	
	public void draw(Graphics g){
		
		Graphics2D g2 = (Graphics2D) g;
		// bring default settings
		Color currentColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
				
		// bring property settings
		String strokeStr = props.getProperty("Edge.StrokeWidth");
		String bstrokeStr = props.getProperty("Edge.BoundBoxStrokeWidth");
		String arrowStr = props.getProperty("Edge.DrawArrow");
		String arrowOpenAngleStr = props.getProperty("Edge.ArrowOpenAngle");
		String arrowHeightStr = props.getProperty("Edge.ArrowHeight");
		
		double arcStrokeWidth = 3;
		
		boolean drawArrow = true;
		
		double bstrokeWidth = 0;
		double strokeWidth = 1;
		double arrowOpenAngle = 20;
		double arrowHeight = 20;
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);
		if (bstrokeStr != null) bstrokeWidth = Double.parseDouble(bstrokeStr);
		if (arrowStr != null) drawArrow = Boolean.parseBoolean(arrowStr);
		if (arrowHeightStr != null) arrowHeight = Double.parseDouble(arrowHeightStr);
		if (arrowOpenAngleStr != null) arrowOpenAngle = Double.parseDouble(arrowOpenAngleStr);
		
	    //We see if there's an Edge.FillColor for this edge ID; if not, we use the default
		String myID = this.getID();
		String propName = "Edge.FillColor";
		String myPropName = myID + "." + propName;
		String filledColor = props.getProperty(myPropName);

		if (filledColor == null) filledColor = props.getProperty(propName);

		Color bgColor = color.getBgColor();
		
		if (filledColor != null) bgColor = Color.decode("0x"+filledColor);

		Dimension ebound = getBound();
		double bw = ebound.getWidth();
		double bh = ebound.getHeight();

		Point tlPoint = getPoint();
		
		Point p1 = node1.getPoint();

		Point p2 = node2.getPoint();

		double x0 = p1.getX();
		double y0 = p1.getY();
		double x1 = p2.getX();
		double y1 = p2.getY();
		double bound1 = node1.getBound().getWidth();
		double bound2 = node2.getBound().getWidth();
		
		// The centres assume square nodes: half the width is added to both the x and the y of each
		// node's point.
		double xA = x0+0.5*bound1;
		double yA = y0+0.5*bound1;
		double xB = x1+0.5*bound2;
		double yB = y1+0.5*bound2;
		
		double angleR = Math.atan((yB-yA)/(xB-xA));
		double rightAngleR = Math.toRadians(90);
		double pi = Math.toRadians(180);
		
		// w, the distance between the centres, is the circle's diameter and the side of its
		// bounding square.
		double w = Math.sqrt((yB-yA)*(yB-yA) + (xB-xA)*(xB-xA));
		double r = 0.5*w;
		
		double x = 0;
		double y = 0;
		
		double absAngleR = Math.abs(angleR);
		
		double halfAngleR = 0.5*absAngleR;
		double halfCompAngleR = 0.5*(rightAngleR-absAngleR);
		
		double currentAngle = Math.toDegrees(angleR);
		double startA = 0;
		
		// Each branch finds the top-left of a square centred on the midpoint of A and B. For
		// A=(0,0) and B=(100,0), the angle is 0, w=100 and sin² of 45 degrees is 0.5, so
		// x=100-100=0 and y=0-50=-50. That gives a 100 by 100 square centred on (50,0).
		if (xA<xB && yA<yB){
			x = xA-w*Math.sin(halfAngleR)*Math.sin(halfAngleR);
			y = yA-w*Math.sin(halfCompAngleR)*Math.sin(halfCompAngleR);
			// startA points from the centre toward B: when A is left of B it is the negated slope
			// angle, and otherwise it is 180 minus that angle. For A=(0,0) and B=(100,100) it is
			// -45, which on screen points down and right, at B.
			startA = -1*currentAngle;
		}else if (xA<xB && yA>=yB){
			x = xB+w*Math.sin(halfAngleR)*Math.sin(halfAngleR)-w;
			y = yB-w*Math.sin(halfCompAngleR)*Math.sin(halfCompAngleR);
			startA = -1*currentAngle;
		}else if (xA>=xB && yA<yB){
			x = xB-w*Math.sin(halfAngleR)*Math.sin(halfAngleR);
			y = yB+w*Math.sin(halfCompAngleR)*Math.sin(halfCompAngleR)-w;
			startA = 180-currentAngle;
		}else if (xA>=xB && yA>=yB){
			x = xA+w*Math.sin(halfAngleR)*Math.sin(halfAngleR)-w;
			y = yA+w*Math.sin(halfCompAngleR)*Math.sin(halfCompAngleR)-w;
			startA = 180-currentAngle;
		}
				
		g2.setColor(bgColor);
		
		Stroke bgStroke = new BasicStroke((float)strokeWidth);

		Stroke fgStroke = new BasicStroke((float)arcStrokeWidth);
		
		// fillArc fills a pie wedge that starts at startA and sweeps coverAngle degrees
		// counter-clockwise. Both angles are cut to whole degrees and the box to whole pixels.
		g2.fillArc((int)x, (int)y, (int)w, (int)w, (int)startA, (int)coverAngle);
				
		// Bring back the old settings
		g2.setColor(currentColor);
		g2.setStroke(oldStroke);
	}
}
