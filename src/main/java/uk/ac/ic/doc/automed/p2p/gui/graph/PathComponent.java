package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Properties;

/**
 * PathComponent
 *    Owns an ordered collection of GNodes: n1, n2, ... nk
 *    Generates GEdges between consecutive nodes: e0, e1, ... e(k-2)
 *    If atShape has been set, a connecting line is drawn from atShape to n1.
 */
public class PathComponent extends GraphComponent {
	
	public PathComponent(String label, double length, Point tlPoint, Dimension bound, boolean drawEdges, Properties props) {
		super(label, tlPoint, bound, props);
	}
	
	public PathComponent(String label, double length, GNode startNode, Dimension bound, Properties props) {
		this(label, length, startNode, bound, null, props);	
	}
	
	public PathComponent(String label, double length, Point tlPoint, Dimension bound, GNode[] nodes, Properties props) {
		super(label, tlPoint, bound, nodes, props);
		if (nodes != null)
			setNodesArray(nodes);
	}
	
	public PathComponent(String label, double length, GNode startNode, Dimension bound, GNode[] nodes, Properties props) {
		// The component gets a clone of the start node's point as its top-left, so it starts where
		// that node is without sharing the node's Point object.
		super(label, (Point) startNode.getPoint().clone(), bound, nodes, props);
		this.atShape = startNode;
		if (nodes != null)
			setNodesArray(nodes);	
	}

	@Override
	public Dimension getBound() {
		// A path component doesn't have its own predetermined bound, though it can be given one.
		// If there is no preassigned bound, the bound is calculated from the insets, segment length, number of segments and ratio of node-size:length.
		// Note that the bound isn't recalculated if it's there, unless the component has changed.
		if (bound == null || isChanged()) {
			GNode[] nodes = getNodesArray();
			int numPoints = nodes.length;
			double length = 20;
			// A missing Path.SegmentLength keeps the default of 20. A malformed value throws
			// NumberFormatException.
			String lenStr = props.getProperty("Path.SegmentLength");
			if (lenStr != null)
				length = Double.parseDouble(lenStr);
			double insetX = getNumericProperty("Path.InsetX");
			double insetY = getNumericProperty("Path.InsetY");
			double tiltAngle = getNumericProperty("Path.TiltAngle");
			double gapRatio = getNumericProperty("Path.SpacerRatio");
			// nodeBound reduces to length/(1+gapRatio): length 20 with SpacerRatio 1 gives 10. The
			// margins cX and cY are never smaller than one node.
			int nodeBound = (int) (2* ((1/(1+gapRatio)) * length/2));
			double cX = Math.max(insetX,nodeBound);
			double cY = Math.max(insetY,nodeBound);	
			
			double v = Math.cos(Math.toRadians(tiltAngle)); 
			if (v == 0) // Reset horizontal increment as there will be no movement
				v = 1;
			double h = Math.sin(Math.toRadians(tiltAngle));
			if (h == 0)	// Reset vertical increment as there will be no movement
				h = 1;
			// Bound is the range covered by the segments plus a margin on each side.
			// Max node size = len/(1+spacerRatio).
			double boundX = (cX * 2) + (length * v * (numPoints-1)); 
			// Example: 4 nodes, length 20, SpacerRatio 1, insets 0, TiltAngle 0 give cX = cY = 10,
			// v = 1 and h reset to 1, so the bound is 80 x 80.
			double boundY = (cY * 2) + (length * h * (numPoints-1));

			bound = new Dimension((int) boundX, (int) boundY);
		}
		return bound;		
	}
	
	/**
	 * Requires at least one node, because nodes[0] is placed unconditionally. The first node sits
	 * at tlPoint offset by the margins, and the rest follow at fixed steps.
	 */
	@Override
	protected void init() {
		GNode[] nodes = getNodesArray();
		int numPoints = nodes.length;
		double insetX = getNumericProperty("Path.InsetX");
		double insetY = getNumericProperty("Path.InsetY");
		double gapRatio = getNumericProperty("Path.SpacerRatio");
		double tiltAngle = getNumericProperty("Path.TiltAngle");
		double length = 20;
		
		String lenStr = this.props.getProperty("Path.SegmentLength");
		if (lenStr != null)
			length = Double.parseDouble(lenStr);
		
		// Called only so that the bound field is filled before drawing uses it.
		if (this.bound == null) 
			getBound();
		// Calculate (real x,y) offset of each segment: len*cos(tiltAngle), len*sin(tiltAngle)   
		double incrX = length * Math.cos(Math.toRadians(tiltAngle));
		// With TiltAngle 0 and length 20 each step is (20, 0). With 90 it is about (0, 20), and y
		// grows downward on screen.
		double incrY = length * Math.sin(Math.toRadians(tiltAngle));
		int nodeBound = (int) (2* ((1/(1+gapRatio)) * length/2));
		double cX = Math.max(insetX,nodeBound);
		double cY = Math.max(insetY,nodeBound);		

		GEdge[] edges = null;
		// With a single node no edge array is set here.
		if (numPoints > 1) {
			edges = new GEdge[numPoints-1];
			setEdgesArray(edges);
		}
		GNode n0 = nodes[0];
		n0.setTLPoint(tlPoint.getX() + cX, tlPoint.getY() + cY);	
		n0.setBound(nodeBound, nodeBound);
		if (numPoints > 1) {
			Point prevPoint = n0.getPoint();
			Properties props = getProperties();
			// Position all points after the first.

			for (int i=1; i<numPoints; i++) {
				GNode ni = nodes[i];
				// Each node is offset from the point read back from the previous node after it was
				// placed, so the steps add up along the path.
				ni.setTLPoint(prevPoint.getX() + incrX, prevPoint.getY() + incrY);	
				ni.setBound(nodeBound, nodeBound);
				if (edges != null) {
					// Edge e(i-1) joins node i-1 to node i, giving k-1 edges for k nodes.
					GEdge e = new GEdge("e" + (i-1), props, nodes[i-1], nodes[i]);
					edges[i-1] = e;
				}
				Point thisPoint = ni.getPoint();
				prevPoint = thisPoint;
			}
		}
	}
	
	@Override
	public void redrawBefore(Graphics g) {
		super.redrawBefore(g);
		drawConnectLine(g);
	}

	@Override
	public void drawBefore(Graphics g) {
		super.drawBefore(g);
		drawConnectLine(g);
	}

	private void drawConnectLine(Graphics g) {
		// The line is drawn only when a start node was given and the path has at least one node.
		if (atShape != null) {
			// StrokeColor holds hex digits without a prefix. "0x" is prepended for Color.decode,
			// which throws NumberFormatException if they don't parse. Gray is used when it is
			// unset.
			String strokeColor = getProperty("StrokeColor");
			Color sc=null;
			if (strokeColor != null) 
				sc = Color.decode("0x" + strokeColor);
			else 
				sc = Color.GRAY;
			Point ps = atShape.getCenter();
			GNode[] nodes = getNodesArray();
			if (nodes.length > 0) {
				Point p0 = getNodesArray()[0].getCenter();
				Color oc = g.getColor();		
				g.setColor(sc);
				g.drawLine((int) ps.getX(), (int) ps.getY(), (int) p0.getX(), (int) p0.getY());			
				// Restores the caller's color, since the same Graphics is used for later drawing.
				g.setColor(oc);
			}	
		}
	}
	
	@Override
	public void redrawMain(Graphics g) {
		GNode[] nodes = getNodesArray();
		GEdge[] edges = getEdgesArray();
		if (nodes==null && edges==null) {
			draw(g);
		} else {
			// Edges are drawn before nodes so the nodes paint over the edge ends.
			if (edges != null) {
				for (int i=0; i<edges.length; i++) {
					GEdge e = edges[i];
					e.redraw(g);
				}
			}
			if (nodes != null) {
				for (int i=0; i<nodes.length; i++) {
					GNode n = nodes[i];
					n.redraw(g);
				}
			}
			drawCommon(g);
		}
	}
	
	@Override
	public void drawMain(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		GNode[] nodes = getNodesArray();
		int numPoints = nodes.length;
		GEdge[] edges = getEdgesArray();
		// Requires at least one node.
		GNode n0 = nodes[0];	
		boolean update = false;
		if (edges != null) {	// i.e. numPoints > 1
			for (int i=0; i<edges.length; i++) {
				GEdge e = edges[i];
				e.draw(g2);
			}
		}
		if (update) {
			Properties pr = n0.getProperties();
			String showLabel = pr.getProperty("Node.ShowLabel"); 
			pr.setProperty("Node.ShowLabel", "false");
			nodes[0].draw(g2);
			pr.setProperty("Node.ShowLabel", showLabel);
			for (int j=1; j<numPoints; j++) {	
				nodes[j].draw(g2);
			}
		} else {
			for (int j=0; j<numPoints; j++) {	
				nodes[j].draw(g2);
			}	
		}
		drawCommon(g2);	    
	}
	
	private void drawCommon(Graphics g) {
		// Only a positive Path.BoundBoxStrokeWidth turns the bounding box on.
		double boundStroke = getNumericProperty("Path.BoundBoxStrokeWidth");
		String strokeColor = getProperty("StrokeColor");
		if (this.bound == null) {
			getBound(); // Constructs bound
		}	
		Color sc=null;
		if (strokeColor != null) 
			sc = Color.decode("0x" + strokeColor);
		else 
			sc = Color.GRAY;
		
		Color oldColor = g.getColor();
		if (boundStroke > 0) {
			g.setColor(sc);
			g.drawRect((int) tlPoint.getX(), (int) tlPoint.getY(), (int) bound.getWidth(), (int) bound.getHeight()) ;
		}
		g.setColor(oldColor);
	}
}
