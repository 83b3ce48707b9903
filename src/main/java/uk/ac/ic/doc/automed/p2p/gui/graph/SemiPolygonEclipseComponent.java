/*
 * Places the intermediate nodes on an ellipse instead of a circle, reusing the parent's edge
 * chain, highlight and overlay. The bound's width and height are the ellipse's axes; setUp centres
 * it on the midpoint between the start and end node centres and rotates it by the start-to-end
 * angle. updateBound stretches the width to the start-to-end distance while keeping the
 * height-to-width ratio.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;
import java.util.Properties;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;

public class SemiPolygonEclipseComponent extends SemiPolygonComponent implements Serializable{
	private static final long serialVersionUID = 389278167000012013L;

	protected SemiPolygonEclipseComponent(){
	}

	public SemiPolygonEclipseComponent(String label,Dimension b,GNode n1, GNode n2,GNode[] nodesToDraw, GEdge[] edges, Properties props) {
		// The parent gets a null bound; the real bound is set right after.
		super(label,n1, n2, null, nodesToDraw, edges,props);
		setBound(b);
	}

	protected void updateBound(){
		// Keeps the old height-to-width ratio: a 200 by 100 bound whose new span from the start's
		// top-left to the end's bottom-right is 300 becomes 300 by 150.
		double ebw = bound.getWidth(), ebh = bound.getHeight(), oldRatio = ebh/ebw;
		GNode fnode = getStartNode(), snode = getEndNode();
		Point p1 = fnode.getPoint(), p2 = snode.getBrPoint();
		double nbwf = p2.getX()-p1.getX(), nbhf = p2.getY()-p1.getY(), nbw = Math.sqrt(nbwf*nbwf+nbhf*nbhf);
		double nbh = nbw * oldRatio;
		bound.setSize(nbw,nbh);
	}

	protected void setUp(Graphics g, GShape shape) {
		if(shape instanceof SemiPolygonComponent){
			SemiPolygonComponent gc = (SemiPolygonComponent)shape;
			StringBuffer sb = new StringBuffer(" ----------------------------------------\nSemiPolygonEclipse predraw:");
			GNode[] nodesToDraw = gc.getNodesArray(); GEdge[] edges = gc.getEdgesArray();
			boolean createNewEdges = edges==null;
			Properties props = gc.getProperties();
			double numPoints = 2*nodesToDraw.length+2;
			// numPoints is a double here, so the division is exact: three nodes give 8 points and
			// 45 degrees.
			double alpha0 = 360/numPoints;
			Dimension dbound = shape.getBound();
			double bw = dbound.getWidth(), bh = dbound.getHeight();
			double a = 0.5 * bw, b = 0.5 * bh;
			double gapRatio = Double.parseDouble(props.getProperty("SpacerRatio"));
			String maxHStr = props.getProperty("Node.MaxHeight"), maxWStr = props.getProperty("Node.MaxWidth");
			double maxH = -1, maxW = -1; 
			if(maxHStr!=null)maxH = Double.parseDouble(maxHStr);
			if(maxWStr!=null)maxW = Double.parseDouble(maxWStr);
			int numEdges=0;
			if(createNewEdges){
				numEdges = nodesToDraw.length+1;
				edges = new GEdge[numEdges];
			}
			GNode fnode = gc.getStartNode(), snode = gc.getEndNode();
			double theta = gc.getAngle();
			Point fp = fnode.getCenter(), sp = snode.getCenter();
			double mpX = 0.5*(fp.getX()+sp.getX()), mpY = 0.5*(fp.getY()+sp.getY());
			double asqr = a*a, bsqr = b*b,ab = a*b;
			sb.append("theta = "+theta);
			double pc = 0, ac = 0;
			if(fp.getX() >= sp.getX()){
				pc = 0; ac = 1;
			}else{
				pc = 1; ac = -1;
			}
			int numNodes = nodesToDraw.length;
			// All nodes share one size, taken from the ellipse radius at the middle node's angle,
			// (n/2 + 1) times the step; two nodes at 60 degrees use 120. Only MaxWidth caps it.
			double malpha = (numNodes/2 + 1) * alpha0;
			double mtanalpha = tan(malpha), mtanalphasqr = mtanalpha*mtanalpha;
			double ml = ab * Math.sqrt((1+mtanalphasqr)/(bsqr + asqr * mtanalphasqr));
			double minBound = GuiToolKit.getNodeBound(gapRatio,ml);
			if(maxWStr!=null) minBound = Math.min(minBound, maxW);
			for (int i = 0; i < numNodes; i++) {
				double alpha = (i+1) * alpha0;
				// Steps off exactly 90 degrees, where the tangent is undefined.
				if(alpha==90) alpha = alpha + 1;
				double tanalpha = tan(alpha), tanalphasqr = tanalpha * tanalpha;
				// l is the ellipse's distance from its centre at angle alpha, ab divided by the
				// root of b²cos² plus a²sin².
				double l = ab*Math.sqrt((1+tanalphasqr)/(bsqr+asqr*tanalphasqr));
				// When the start lies left of the end, the angle is mirrored to 180 minus alpha,
				// so 60 becomes 120.
				alpha = pc * 180 + ac * alpha;
				double y = l * sin(alpha);
				double x = l * cos(alpha);
				double[] rXY = GuiToolKit.rotate(null, x, y, theta);
				x = rXY[0] + mpX ; 
				y = rXY[1] + mpY ; 
				double nodeBound = minBound;
				GNode ni = nodesToDraw[i];
				double tlXi = x-0.5*nodeBound, tlYi = y-0.5*nodeBound;
				ni.setTLPoint((int)tlXi,(int)tlYi); ni.setBound(nodeBound,nodeBound);
				if(ni.getProperties()==null) ni.setProperties(props);

				// now create edges if needed
				if(createNewEdges){
					GEdge e = null;
					if(i==0){ // first node, edge between first node and firstPoint 
						e = new GEdge("e"+i, props, fnode, ni);
					}else{
						e = new GEdge("e"+i, props, nodesToDraw[i-1], ni);
					}
					edges[i] = e;
					if(i==numNodes-1){// last node, edge between last node and last point
						GEdge lastEdge = new GEdge("e"+(i+1),props, ni, snode);
						edges[i+1] = lastEdge;
					}
				}
			} 
			if(createNewEdges && numNodes==0){// no nodes, single edge between first and last point
				edges[0] = new GEdge("e0", props, fnode, snode);
			}
			// The component keeps a copy of the array, so it is handed over once filled.
			if(createNewEdges)
				gc.setEdgesArray(edges);
			if(!createNewEdges){
				for(int i=0; i<edges.length;i++){
					GEdge e = edges[i]; e.setIsChanged(true);
				}
			}
		}else{
			throw new InconsistentException("cannot work with shape: "+shape);
		}
	}
}
