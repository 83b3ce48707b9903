package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

/**
 * Nodes laid out evenly on an ellipse of the given bound, centred at the given point, with the
 * ellipse drawn around them (Edge.StrokeStyle, Edge.StrokeWidth; BoundBoxStrokeWidth for a box
 * around it). Used for the schemas of a peer and the locations of peers.
 */
public class EclipseAndANodeComponent extends GraphComponent {
	private static final long serialVersionUID = 389278167000012020L;

	public EclipseAndANodeComponent(String label, Point centre, Dimension bound, GNode[] nodes, Properties props) {
		// The centre is turned into a top-left point. For example, centre (200,100) with bound
		// 80x40 gives (160,80).
		super(label, centre != null && bound != null
				? new Point((int)(centre.getX() - 0.5 * bound.getWidth()), (int)(centre.getY() - 0.5 * bound.getHeight()))
				: centre, bound, nodes, props);
	}

	protected void init() {
		layout();
	}

	/**
	 * Node i of n sits at angle 360*i/n, starting at the top; each node is sized to fit its share
	 * of the ellipse, at most Node.MaxWidth.
	 */
	private void layout() {
		GNode[] nodes = getNodesArray();
		if (nodes == null || tlPoint == null || bound == null) return;
		double a = 0.5 * bound.getWidth(), b = 0.5 * bound.getHeight();
		double cx = tlPoint.getX() + a, cy = tlPoint.getY() + b;
		int n = nodes.length;
		// Node size is 60% of an equal share of the circumference of the smaller radius. For a
		// 200x100 bound with 5 nodes: 2π·50/5·0.6 ≈ 37.7. max(n,1) avoids dividing by zero when
		// there are no nodes.
		double size = 2 * Math.PI * Math.min(a, b) / Math.max(n, 1) * 0.6;
		String maxW = props != null ? props.getProperty("Node.MaxWidth") : null;
		if (maxW != null) size = Math.min(size, Double.parseDouble(maxW));
		// Nodes are never smaller than 4.
		if (size < 4) size = 4;
		for (int i = 0; i < n; i++) {
			// -π/2 puts node 0 at the top. Screen y grows downward, so the nodes run clockwise.
			double angle = -0.5 * Math.PI + 2 * Math.PI * i / n;
			// Each node is centred on its point of the ellipse.
			double x = cx + a * Math.cos(angle) - 0.5 * size;
			double y = cy + b * Math.sin(angle) - 0.5 * size;
			nodes[i].setBound(size, size);
			nodes[i].setTLPoint(x, y);
			// Nodes without properties share the component's properties.
			if (nodes[i].getProperties() == null) nodes[i].setProperties(props);
		}
	}

	/**
	 * Adds the nodes and lays all nodes out again.
	 */
	public void addNodes(GNode[] newNodes, Graphics g) {
		if (newNodes == null) return;
		for (int i = 0; i < newNodes.length; i++) addNode(newNodes[i]);
		layout();
		setIsChanged(true);
	}

	/**
	 * The ellipse's bound is fixed; it is not recomputed from the nodes.
	 */
	protected void updateBound() {
	}

	protected void drawMain(Graphics g) {
		if (tlPoint != null && bound != null) {
			Graphics2D g2 = (Graphics2D) g;
			Color oldColor = g2.getColor();
			Stroke oldStroke = g2.getStroke();
			String sw = getProperty("Edge.StrokeWidth");
			String style = getProperty("Edge.StrokeStyle");
			String bsw = getProperty("BoundBoxStrokeWidth");
			Color c = color.getBoundColor() != null ? color.getBoundColor() : Color.GRAY;
			g2.setColor(c);
			// Stroke width defaults to 1 and style to "1".
			setStrokeStyle(g2, sw != null ? Float.parseFloat(sw) : 1f, style != null ? style : "1");
			g2.drawOval(tlPoint.x, tlPoint.y, bound.width, bound.height);
			if (bsw != null && Double.parseDouble(bsw) > 0) {
				setStrokeStyle(g2, Float.parseFloat(bsw), "1");
				g2.drawRect(tlPoint.x, tlPoint.y, bound.width, bound.height);
			}
			g2.setStroke(oldStroke);
			g2.setColor(oldColor);
		}
		// The parent draws after the ellipse, so the nodes sit on top of it.
		super.drawMain(g);
	}
}
