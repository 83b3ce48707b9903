/*
 * Lays out a chain of intermediate nodes between a start node and an end node along a circular
 * arc, links them with edges, and draws an overlay and a highlight through their centres. preDraw
 * runs setUp on this component, which sizes and places every node in the nodes array and, when no
 * edges array is set, builds the start-to-end edge chain. getShapePoints turns the start, the
 * nodes and the end into coordinate arrays, which the overlay and the highlight shape both draw as
 * a polyline.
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

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;

public class SemiPolygonComponent extends GraphComponent implements Serializable{
	private static final long serialVersionUID = 389278167000012011L;
	protected int startNodeIndex;
	protected GNode node1;
	protected GNode node2;
	
	protected SemiPolygonComponent(){}
	
	public SemiPolygonComponent(String label,GNode node1, GNode node2, Dimension bound,GNode[] nodes, GEdge[] edges, Properties props) {
		super(label, node1.getPoint(), bound, props);
		this.node1 = node1;
		this.node2 = node2;
		setNodesArray(nodes);
		setEdgesArray(edges);
	}
	
	protected GNode getStartNode(){ return node1; }

	protected GNode getEndNode(){ return node2; }

	/**
	 * Measures from the start node's top-left point to the end node's bottom-right corner and
	 * returns the arctangent of rise over run in degrees, so the result lies between -90 and 90; a
	 * start at (0,0) and a 10 by 10 end at (90,40) give atan(50/100), about 26.6. Equal x values
	 * divide by zero and give plus or minus 90, or NaN when both offsets are zero.
	 */
	protected double getAngle(){
		GNode fnode = getStartNode(), snode = getEndNode();
		Point p1 = fnode.getPoint();
		
		double bound2W = snode.getBound().getWidth();
		double bound2H = snode.getBound().getHeight();
		Point p2 = snode.getPoint();
		Point brPoint = new Point((int)(p2.getX()+bound2W),(int)(p2.getY()+bound2H));
		
		double boundX = brPoint.getX() - p1.getX();
		double boundY = brPoint.getY() - p1.getY();
		
		return Math.toDegrees(Math.atan(boundY/boundX));
	}

	/**
	 * Sets the bound to the absolute horizontal and vertical distance between the two nodes'
	 * top-left points.
	 */
	protected void updateBound(){
		Point p1 = getStartNode().getPoint(), p2 = getEndNode().getPoint();
		bound = new Dimension((int)Math.abs(p1.getX()-p2.getX()),(int)Math.abs(p1.getY()-p2.getY()));
	}
	
	public Point getPoint(){
		return getStartNode().getPoint();
	}
	
	/**
	 * Returns x and y arrays of length nodes plus two: the start centre, each node centre in array
	 * order, then the end centre, so two nodes give four points; null when no nodes array is set.
	 */
	protected int[][] getShapePoints(){
		GNode[] nodes = getNodesArray();
		if(nodes!=null){		
			int[] xs = new int[nodes.length+2], ys = new int[nodes.length+2];
			GNode fnode = getStartNode(), snode = getEndNode();
			Point fp = fnode.getCenter(), lp = snode.getCenter();
			xs[0] = (int)fp.getX();
			xs[xs.length - 1] = (int)lp.getX();
			ys[0] = (int)fp.getY();
			ys[ys.length - 1] = (int)lp.getY();
			for(int i=0; i<nodes.length; i++){
				GNode gnode = nodes[i];
				Point p = gnode.getCenter();
				xs[i+1] = (int)p.getX();
				ys[i+1] = (int)p.getY();
			}
			return new int[][]{xs,ys};
		}else
			return (int[][])null;
	}
	
	/**
	 * Builds the highlight shape once and caches it in hshape, so props given on later calls are
	 * ignored; each draw reads the current node positions through getShapePoints.
	 */
	public GShape drawHighlighted(Graphics g, Properties props) {
		if(hshape==null){
			String label = "Highlighted_"+getID();
			hshape = new GraphComponent(label){
				public void redrawMain(Graphics gp) {
					_draw(gp);
				}
				public void drawMain(Graphics gp) {
					_draw(gp);
				}
				private void _draw(Graphics gp){
					int[][] shapePoints = SemiPolygonComponent.this.getShapePoints();
					if(shapePoints!=null){	
						String strokeStr = this.props.getProperty("StrokeWidth");
						String fg = this.props.getProperty("ForeColor");
						Graphics2D g2 = (Graphics2D)gp;
						float defaultStrokeWidth = 10.0f;
						// StrokeWidth and ForeColor must be present, with ForeColor as hex digits
						// without a prefix; the width is raised to at least 10, and the end
						// circles use half of it as radius.
						float sw = Float.parseFloat(strokeStr); sw = Math.max(sw,defaultStrokeWidth);
						Color oc = g2.getColor(); Stroke os = g2.getStroke();
						g2.setColor(Color.decode("0x"+fg));
						g2.setStroke(new BasicStroke(sw));
						int[] xs = shapePoints[0], ys = shapePoints[1];
						int r = (int)(0.5 * sw);
						GuiToolKit.drawCircle(gp, r, xs[0], ys[0]);
						GuiToolKit.drawCircle(gp, r, xs[xs.length-1], ys[ys.length-1]);
						for(int i=0; i<xs.length-1; i++){
							int x = xs[i], y = ys[i], xn = xs[i+1], yn = ys[i+1];
							g2.drawLine(x, y, xn, yn);
						}
						g2.setStroke(os); g2.setColor(oc);
					}
				}
			};
			hshape.props = props;
		}
		return hshape;
	}
	
	/**
	 * Returns the same object as the highlight shape, creating it through drawHighlighted if
	 * needed.
	 */
	public GShape drawControl(Graphics g, Properties props) {
		if(cshape==null){
			cshape = drawHighlighted(g,props);
		}
		return cshape;
	}

	/**
	 * Places nodes on a circle of diameter d, the diagonal of the component's bound, passing
	 * through the start node's top-left point; needs a SpacerRatio property and a nodes array.
	 */
	protected void setUp(Graphics g, GShape shape) {
		if(shape instanceof SemiPolygonComponent){
			SemiPolygonComponent gc = (SemiPolygonComponent)shape;
			GNode[] nodes = gc.getNodesArray(); GEdge[] edges = gc.getEdgesArray();
			boolean createNewEdges = edges==null;
			Properties props = gc.getProperties();
			int numPoints = 2*nodes.length+2;
			// 360 is divided as integers before widening, so two nodes give 6 points and 60
			// degrees, while seven give 16 points and 22 rather than 22.5.
			double rotateAngle = 360/numPoints;
			Dimension dbound = gc.getBound();
			double bw = dbound.getWidth(), bh = dbound.getHeight();
			double d = Math.sqrt(bw*bw+bh*bh);
			double r = 0.5 * d;
			double gapRatio = Double.parseDouble(props.getProperty("SpacerRatio"));
			double nodeBound = GuiToolKit.getNodeBound(gapRatio,r * Math.sin(Math.toRadians(rotateAngle/2.0)));
			String maxHStr = props.getProperty("Node.MaxHeight"), maxWStr = props.getProperty("Node.MaxWidth");
			double maxH = -1, maxW = -1; 
			if(maxHStr!=null)maxH = Double.parseDouble(maxHStr);
			if(maxWStr!=null)maxW = Double.parseDouble(maxWStr);
			// A positive MaxWidth or MaxHeight caps the node size at the larger of the two.
			if(maxW>0 || maxH>0){
				double b = Math.max(maxW, maxH);
				nodeBound = Math.min(b,nodeBound);
			}
			int numEdges=0;
			if(createNewEdges){
				numEdges = nodes.length+1;
				edges = new GEdge[numEdges];
			}
			GNode fnode = gc.getStartNode(), snode = gc.getEndNode();
			Point pA = fnode.getPoint(), pB = snode.getPoint();
			double xA = pA.getX(), xB = pB.getX(), yA = pA.getY(), yB = pB.getY();
			boolean leftToRight = xA<=xB;
			double x = pA.getX(), y = pA.getY();
			double lineAngle = gc.getAngle();
			for (int i = 0; i<nodes.length; i++) {
				// Node i sits at distance d·sin(a1) from the start at angle ba = 90 - a1 to the
				// start-end line, which puts it on that circle; with two nodes, node 0 is at 0.5d
				// and 60 degrees, node 1 at about 0.87d and 30 degrees. The other branches mirror
				// the direction for right-to-left layouts, with screen y growing downward.
				double a1 = 0.5 * (i+1.0) * rotateAngle,
					   ba = 0.5 * (180-(i+1.0) * rotateAngle), a2 = ba - lineAngle,
					   si = d * Math.sin(Math.toRadians(a1)),xi,yi;
				if(leftToRight){ xi = x+si*Math.cos(Math.toRadians(a2)); yi = y-si*Math.sin(Math.toRadians(a2)); }
				else{
					if(yA<yB){
						if(a2<0){	xi = x+si*Math.cos(Math.toRadians(a2));	yi = y+si*Math.sin(Math.toRadians(a2)); }
						else if(a2>=90){	a2 = 180+a2; xi = x+si*Math.cos(Math.toRadians(a2));	yi = y-si*Math.sin(Math.toRadians(a2)); }
						else{	xi = x-si*Math.cos(Math.toRadians(a2));	yi = y+si*Math.sin(Math.toRadians(a2)); }				
					}else{
						if(a2>90){	a2 = 180-a2;	xi = x-si*Math.cos(Math.toRadians(a2)); yi = y-si*Math.sin(Math.toRadians(a2)); }
						else{ xi = x-si*Math.cos(Math.toRadians(a2));	yi = y+si*Math.sin(Math.toRadians(a2)); }				
					}
				}
				GNode ni = nodes[i];
				// Shifts by half the square size so the node's centre lands on the computed point.
				double tlXi = xi-0.5*nodeBound, tlYi = yi-0.5*nodeBound;
				ni.setTLPoint((int)tlXi,(int)tlYi); ni.setBound(nodeBound,nodeBound);
				if(ni.getProperties()==null) ni.setProperties(props);
				
				// now create edges if needed
				if(createNewEdges){
					GEdge e = null;
					if(i==0){ // first node, edge between first node and firstPoint 
						e = new GEdge("e"+i, props, fnode, ni);
					}else{
						e = new GEdge("e"+i, props, nodes[i-1], ni);
					}
					edges[i] = e;
					if(i==nodes.length-1){// last node, edge between last node and last point
						GEdge lastEdge = new GEdge("e"+(i+1),props, ni, snode);
						edges[i+1] = lastEdge;
					}
				}
			}
			if(createNewEdges && nodes.length==0){// no nodes, single edge between first and last point
				edges[0] = new GEdge("e0", props, fnode, snode);
			}
			// The component keeps a copy of the array, so it is handed over once filled.
			if(createNewEdges)
				gc.setEdgesArray(edges);
			// Supplied edges are kept as they are and only flagged as changed, without checking
			// their count against the nodes.
			if(!createNewEdges){
				for(int i=0; i<edges.length;i++){
					GEdge e = edges[i]; e.setIsChanged(true);
				}
			}
		}else{
			throw new InconsistentException("can only draw to SemiPolygonComponent shape family");
		}
	}
	
	protected void preDraw(Graphics g, boolean updateOnly){
		setUp(g,this);
	}
			
	/**
	 * Draws the overlay through the shape points only while the component is active.
	 */
	public void drawBefore(Graphics g) {
		super.drawBefore(g);
		int[][] pointArr = getShapePoints();
		if(pointArr!=null && isActive())super.drawOverlay(g,pointArr[0],pointArr[1]);
	}
	
	protected void redrawBefore(Graphics g) {
		super.redrawBefore(g);
		int[][] pointArr = getShapePoints();
		if(pointArr!=null && isActive()){
			super.drawOverlay(g,pointArr[0], pointArr[1]);
		}
	}
}
