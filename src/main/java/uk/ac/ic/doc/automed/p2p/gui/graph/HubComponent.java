/*
 * Lays out a hub: node 0 sits at the centre and the other nodes fan out on a half circle below it.
 * preDraw sizes every node from the half-width of the bound, the SpacerRatio property and the
 * Node.MaxWidth cap. It then resets prevPoint to the hub's base point so the inherited update
 * measures later moves from there. Existing edges are flagged as changed after the nodes move.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class HubComponent extends GraphComponent {


	public HubComponent(String label, Point atPoint, Dimension bound,
			GNode[] nodes, Properties props) {
		super(label, atPoint, bound, nodes, props);
		
	}

	public HubComponent(String label, GNode atNode, Dimension bound,
			GNode[] nodes, Properties props) {
		super(label, atNode, bound, nodes, props);
		
	}
	
	public HubComponent(String label, Point atPoint, Dimension bound, 
			GNode[] nodes, GEdge[] edges, Properties props)
	{
		super(label, atPoint, bound, props);
		
		// total nodes = hub nodes + one centering node
		setNodesArray(nodes);
		setEdgesArray(edges);
	}
	
	
	@Override
	public void preDraw(Graphics g, boolean updateOnly) {
		Graphics2D g2 = (Graphics2D) g;
		GNode[] nodes = getNodesArray();
		int numPoints = nodes.length;
		
		double gapRatio = getNumericProperty("SpacerRatio");
		double maxNodeBound = Double.parseDouble(getProperty("Node.MaxWidth"));
		double r = bound.getWidth()/2;
		// Integer division: with 6 nodes, 180/7 gives 25, so the spokes sit at 25, 50, 75, 100 and
		// 125 degrees.
		double tiltAngle = 180/(numPoints+1);
		double cornerAngle = tiltAngle;
 
		// The chord between neighbouring spokes, shrunk by the gap ratio: r=100, gap 0 and 36
		// degrees give 2*100*sin(18°), about 61 pixels.
		int nodeBound = (int) (2*(1/(1+gapRatio)*r * Math.sin(Math.toRadians(cornerAngle/2))));
		
		// check against maximum allowed size
		nodeBound = (int) Math.min(nodeBound, maxNodeBound);
		
		double x0=0, y0=0;
		
		prevPoint = new Point();
		
		// Without an anchor, node 0 is centred on tlPoint. With one, node 0 is left as it is and
		// spokes start from the anchor's point.
		if (atShape == null)
		{
			x0 = (float) (tlPoint.getX() - 0.5*nodeBound);
			y0 = (float) (tlPoint.getY() - 0.5*nodeBound);
			
			nodes[0].setBound(nodeBound, nodeBound);
			nodes[0].setTLPoint(x0, y0);
			
			prevPoint.setLocation(nodes[0].getPoint());
		}
		else
		{
			// no need to recentre: hub is at an existing shape
			x0 = atShape.getPoint().getX();
			y0 = atShape.getPoint().getY();
			
			prevPoint.setLocation(atShape.getPoint());
		}
		
		for (int i=1; i<numPoints; i++)
		{
			// Subtracting the cosine starts the fan on the left, and adding the sine places it
			// below the centre, since screen y grows downward.
			double xi = x0-(float) (r * Math.cos(Math.toRadians(
					tiltAngle+(i-1)*cornerAngle)));
			double yi = y0+(float) (r * Math.sin(Math.toRadians(
					tiltAngle+(i-1)*cornerAngle)));
			nodes[i].setBound(nodeBound, nodeBound);
			nodes[i].setTLPoint(xi, yi);
		}
		
		// update edges
		Collection edges = getEdges();
		GEdge ge = null;
		if (edges == null)
		{
			// create edges!
			edges = new Vector();
			setEdges(edges);
			
			Properties props = getProperties();
			for (int i=1; i<numPoints-1; i++)
			{
				ge = new GEdge("e"+(i-1), props, nodes[0], nodes[i]);
				edges.add(ge);
			}
			// the last edge
			if (numPoints > 1)
			{
				ge = new GEdge("e"+(edges.size()), props, 
						nodes[0], nodes[nodes.length-1]); 
				edges.add(ge);
			}
		}
		else
		{
			Iterator it = edges.iterator();
			while (it.hasNext())
			{
				ge = (GEdge) it.next();
				ge.setIsChanged(true);
			}
		}
	}
	


}
