package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

/**
 * A line between two nodes. Its top-left point and bound span the two node centres; it is drawn
 * from outline to outline of the (oval) nodes, with an optional arrow at the second node.
 */
public class GEdge extends GShape {
	private static final long serialVersionUID = 389278167000012013L;

	/** Distance in pixels within which a point counts as on the line. */
	private static final double HIT_DISTANCE = 4;

	protected GNode node1, node2;

	public GEdge(String label, Properties props, GNode n1, GNode n2) {
		// Point and bound start null; update fills them from the node centres.
		super(label, null, null, null, true, null, null, props);
		this.node1 = n1;
		this.node2 = n2;
		update();
	}

	/**
	 * @param i 0 for the first end, 1 for the second
	 */
	public GNode getNode(int i) {
		return i == 0 ? node1 : node2;
	}

	public boolean contains(GNode n) {
		// Uses equals, not identity.
		return n != null && (n.equals(node1) || n.equals(node2));
	}

	/**
	 * Edge.FillColor is read before the plain FillColor for the line colour.
	 */
	protected void setColorProperty(Properties props) {
		super.setColorProperty(props);
		// Applied after the superclass call, so it overrides that colour. It is passed as the
		// first colour, the other two null.
		if (props != null && props.containsKey("Edge.FillColor"))
			setColorProperty(Color.decode(ZEROX + props.getProperty("Edge.FillColor")), null, null);
	}

	/**
	 * The top-left point and bound follow the node centres: the point is the upper-left of the two
	 * centres and the bound their distance on each axis.
	 */
	protected void update() {
		// With a node or a centre missing, the previous point and bound are kept.
		if (node1 == null || node2 == null) return;
		Point c1 = node1.getCenter();
		Point c2 = node2.getCenter();
		if (c1 == null || c2 == null) return;
		double x = Math.min(c1.getX(), c2.getX());
		double y = Math.min(c1.getY(), c2.getY());
		double w = Math.abs(c1.getX() - c2.getX());
		double h = Math.abs(c1.getY() - c2.getY());
		// The existing Point is moved in place, so anyone holding the reference sees the move.
		// Example: centres (10,40) and (50,20) give point (10,20) and bound 40x20.
		if (tlPoint == null) tlPoint = new Point((int)x, (int)y);
		else tlPoint.setLocation(x, y);
		setBound(w, h);
		super.update();
	}

	/**
	 * The points where the line between the node centres leaves the node ovals: [0] at the first
	 * node, [1] at the second. A node without a bound gives its centre.
	 */
	protected Point[] getEndPoints() {
		// Both nodes must be non-null; drawMain checks them before this is reached.
		Point c1 = node1.getCenter();
		Point c2 = node2.getCenter();
		return new Point[]{cut(c1, c2, node1.getBound()), cut(c2, c1, node2.getBound())};
	}

	/**
	 * The point where the ray from the centre c of an oval of bound b towards p crosses the oval.
	 */
	private Point cut(Point c, Point p, Dimension b) {
		double dx = p.getX() - c.getX();
		double dy = p.getY() - c.getY();
		double len = Math.sqrt(dx * dx + dy * dy);
		// Coincident centres or a missing bound give a copy of the centre.
		if (b == null || len == 0) return new Point(c);
		double a = 0.5 * b.getWidth();
		double bb = 0.5 * b.getHeight();
		if (a <= 0 || bb <= 0) return new Point(c);
		// scale t such that (t*dx/a)^2 + (t*dy/bb)^2 = 1
		double t = 1 / Math.sqrt((dx * dx) / (a * a) + (dy * dy) / (bb * bb));
		// Capped at 1 so the end never passes p when p lies inside the oval.
		if (t > 1) t = 1;
		return new Point((int)Math.round(c.getX() + t * dx), (int)Math.round(c.getY() + t * dy));
	}

	/**
	 * True within a few pixels of the line between the node centres.
	 */
	public boolean contains(double px, double py) {
		if (node1 == null || node2 == null) return false;
		Point c1 = node1.getCenter();
		Point c2 = node2.getCenter();
		if (c1 == null || c2 == null) return false;
		double x1 = c1.getX(), y1 = c1.getY(), x2 = c2.getX(), y2 = c2.getY();
		double dx = x2 - x1, dy = y2 - y1;
		double l2 = dx * dx + dy * dy;
		// Clamping t to [0,1] measures to the segment, not the infinite line. Example: centres
		// (0,0),(10,0) and point (5,3) give t=0.5 and distance 3, a hit.
		double t = l2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / l2;
		if (t < 0) t = 0;
		if (t > 1) t = 1;
		double qx = x1 + t * dx - px, qy = y1 + t * dy - py;
		return Math.sqrt(qx * qx + qy * qy) <= HIT_DISTANCE;
	}

	protected void drawMain(Graphics g) {
		super.drawMain(g);
		if (node1 == null || node2 == null || node1.getCenter() == null || node2.getCenter() == null) return;
		// Re-run on every draw so the point and bound follow nodes that have moved.
		update();

		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();

		String strokeStr = props.getProperty("Edge.StrokeWidth");
		String styleStr = props.getProperty("Edge.StrokeStyle", "1");
		String arrowStr = props.getProperty("Edge.DrawArrow");
		String arrowOpenAngleStr = props.getProperty("Edge.ArrowOpenAngle");
		String arrowHeightStr = props.getProperty("Edge.ArrowHeight");

		double strokeWidth = 1;
		boolean drawArrow = false;
		double arrowOpenAngle = 20;
		double arrowHeight = 10;
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);
		if (arrowStr != null) drawArrow = Boolean.parseBoolean(arrowStr);
		if (arrowOpenAngleStr != null) arrowOpenAngle = Double.parseDouble(arrowOpenAngleStr);
		if (arrowHeightStr != null) arrowHeight = Double.parseDouble(arrowHeightStr);

		// a colour keyed by this edge's ID wins over the one starting with a dot
		Color c = color.getBgColor();
		String fill = props.getProperty(getID() + ".Edge.FillColor");
		if (fill == null) fill = props.getProperty(".Edge.FillColor");
		if (fill != null) c = Color.decode(ZEROX + fill);
		// Black when neither a property nor the background colour gives one.
		if (c == null) c = Color.BLACK;

		g2.setColor(c);
		setStrokeStyle(g2, (float)strokeWidth, styleStr);

		Point[] ends = getEndPoints();
		Point p1 = ends[0], p2 = ends[1];
		g2.drawLine(p1.x, p1.y, p2.x, p2.y);

		if (drawArrow) {
			// A plain stroke, so the style set for the line does not apply to the head.
			g2.setStroke(new BasicStroke((float)strokeWidth));
			// The angle points from p2 back towards p1. The head's corners lie arrowHeight away at
			// plus and minus the open angle, 10 px at 20 degrees by default.
			double angle = Math.atan2(p1.getY() - p2.getY(), p1.getX() - p2.getX());
			double open = Math.toRadians(arrowOpenAngle);
			int ax = (int)(p2.getX() + arrowHeight * Math.cos(angle + open));
			int ay = (int)(p2.getY() + arrowHeight * Math.sin(angle + open));
			int bx = (int)(p2.getX() + arrowHeight * Math.cos(angle - open));
			int by = (int)(p2.getY() + arrowHeight * Math.sin(angle - open));
			g2.fillPolygon(new int[]{p2.x, ax, bx}, new int[]{p2.y, ay, by}, 3);
		}

		// Drawn only when Edge.ShowLabel parses as true. It sits at the centre of the edge's
		// bound.
		if (label != null && Boolean.parseBoolean(props.getProperty("Edge.ShowLabel", "false"))) {
			Color fc = color.getFgColor();
			if (fc != null) g2.setColor(fc);
			Point ce = getCenter();
			if (ce != null) g2.drawString(label, ce.x, ce.y);
		}

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}

	/**
	 * A band along the edge, built once and cached. It has no label, since a labelled GLine draws
	 * only its text.
	 */
	public GShape drawHighlighted(Graphics g, Properties props) {
		// Built once from the props of the first call; later props are not read. updateHighlighted
		// places it on the current centres.
		if (hshape == null) {
			hshape = new GLine(null, null, props);
			updateHighlighted();
		}
		return hshape;
	}

	public GShape drawControl(Graphics g, Properties props) {
		if (cshape == null) {
			cshape = new GLine(null, null, props);
			updateControl();
		}
		return cshape;
	}

	protected void updateHighlighted() {
		placeLine(hshape);
	}

	protected void updateControl() {
		placeLine(cshape);
	}

	/**
	 * GLine draws from its top-left to its bottom-right corner, so the bound is signed: the line
	 * runs from the first node centre to the second.
	 */
	private void placeLine(GShape line) {
		if (line == null || node1 == null || node2 == null) return;
		Point c1 = node1.getCenter();
		Point c2 = node2.getCenter();
		if (c1 == null || c2 == null) return;
		// Example: c1 (50,20) and c2 (10,40) give bound (-40,20) drawn from (50,20), so the
		// direction is kept.
		line.setBound(new Dimension((int)(c2.getX() - c1.getX()), (int)(c2.getY() - c1.getY())));
		line.setTLPoint(c1.getX(), c1.getY());
	}
}
