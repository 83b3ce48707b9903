package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Properties;

/**
 * A path whose nodes keep the positions they have. Only a node without a position is placed, one
 * segment length to the right of the previous node. Consecutive nodes are joined by edges and
 * the bound covers all nodes.
 */
public class FreePathComponent extends PathComponent {
	private static final long serialVersionUID = 389278167000012019L;

	/**
	 * The top-left point is copied, so moving the first node (whose point the caller may pass)
	 * does not also move the component's base.
	 */
	public FreePathComponent(String label, double length, Point tlPoint, Dimension bound, GNode[] nodes, Properties props) {
		super(label, length, tlPoint != null ? new Point(tlPoint) : null, bound, nodes, props);
	}

	protected void init() {
		GNode[] nodes = getNodesArray();
		if (nodes == null) return;
		// init runs in the super constructor, so the segment length comes from the properties
		String lenStr = props.getProperty("Path.SegmentLength");
		double step = lenStr != null ? Double.parseDouble(lenStr) : 50;
		Point prev = tlPoint;
		// With fewer than two nodes there are no edges.
		GEdge[] edges = nodes.length > 1 ? new GEdge[nodes.length - 1] : null;
		for (int i = 0; i < nodes.length; i++) {
			GNode n = nodes[i];
			if (n.getBound() == null) n.setBound((Dimension) null);
			if (n.getPoint() == null) {
				// A node without a position goes at the previous node's point plus one step. With
				// step 50 and top-left (10,20), three unplaced nodes go to (10,20), (60,20) and
				// (110,20).
				if (prev == null) n.setTLPoint(0, 0);
				else n.setTLPoint(prev.getX() + (i == 0 ? 0 : step), prev.getY());
			}
			if (i > 0) edges[i - 1] = new GEdge("e" + (i - 1), props, nodes[i - 1], n);
			// prev follows the actual point, so a placed node follows one that already had a
			// position.
			prev = n.getPoint();
		}
		if (edges != null) setEdgesArray(edges);
		// Clearing the bound forces getBound to recompute it.
		bound = null;
		getBound();
	}

	/**
	 * The box from the smallest node top-left to the largest node bottom-right; the top-left point
	 * is moved to the box's corner.
	 */
	public Dimension getBound() {
		GNode[] nodes = getNodesArray();
		if (nodes == null) return bound;
		if (bound == null || isChanged()) {
			double mx = Double.MAX_VALUE, my = Double.MAX_VALUE, Mx = -Double.MAX_VALUE, My = -Double.MAX_VALUE;
			for (int i = 0; i < nodes.length; i++) {
				Point p = nodes[i].getPoint();
				Dimension d = nodes[i].getBound();
				if (p == null) continue;
				double w = d != null ? d.getWidth() : 0, h = d != null ? d.getHeight() : 0;
				mx = Math.min(mx, p.getX());
				my = Math.min(my, p.getY());
				Mx = Math.max(Mx, p.getX() + w);
				My = Math.max(My, p.getY() + h);
			}
			// If no node has a point, the bound stays as it was.
			if (mx == Double.MAX_VALUE) return bound;
			// The copied top-left is moved in place, and prevPoint is kept equal to it.
			if (tlPoint == null) tlPoint = new Point((int)mx, (int)my);
			else tlPoint.setLocation(mx, my);
			if (prevPoint == null) prevPoint = new Point(tlPoint);
			else prevPoint.setLocation(tlPoint);
			// For example, 30x30 nodes at (10,20) and (60,40) give top-left (10,20) and bound
			// 80x50.
			if (bound == null) bound = new Dimension((int)(Mx - mx), (int)(My - my));
			else bound.setSize(Mx - mx, My - my);
		}
		return bound;
	}

	protected void updateBound() {
		bound = null;
		getBound();
	}
}
