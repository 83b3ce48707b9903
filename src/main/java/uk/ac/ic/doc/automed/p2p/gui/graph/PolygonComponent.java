package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Properties;

/**
 * PolygonComponent is a composition of regular polygon shapes, with or without (labelled) edges, and with or without a
 * bounding circle.
 */
public class PolygonComponent extends GraphComponent {
    private double side;
    private boolean closed;
    private boolean withEdges;
    private boolean withCircle;
    /**
     * Circumradius set by preDraw. drawMain and redrawMain read it, so preDraw must run first;
     * until then it is 0.
     */
    private double r;

    /**
     * @param withEdges should the nodes be linked by edges which can be labelled by strings
     * @param withCircle should the nodes be enclosed by a circle
     * @param closed should the edges form a closed polygon
     */
    public PolygonComponent(String label, Point tlPoint, Dimension bound, Properties cprops, double side,
            boolean withEdges, boolean withCircle, boolean closed) {
        super(label, tlPoint, bound, cprops);
        this.side = side;
        this.closed = closed;
        this.withEdges = withEdges;
        this.withCircle = withCircle;
    }

    /**
     * Note that bound has been defined independently of preDraw being called. The bound is the tlPoint and width and
     * height of the enclosing rectangle.
     */
    @Override
    public void preDraw(Graphics g) {
        GNode[] nodes = getNodesArray();
        int numPoints = nodes.length;
        // Floating-point arithmetic keeps both angles exact: 6 nodes give 120 and 30, and
        // 7 nodes give a rotateAngle of about 25.71.
        double cornerAngle = 180.0 * (numPoints - 2) / numPoints;
        double rotateAngle = 180.0 / numPoints;
        // cos(cornerAngle/2) equals sin(180/n), so r is the circumradius: a hexagon with side 100
        // gives r = 100, and a square gives about 70.7.
        this.r = side / 2 / Math.cos(Math.toRadians(cornerAngle / 2));
        double gapRatio = getNumericProperty("SpacerRatio");
        // A hexagon with side 100 and SpacerRatio 1 gives 2*100*sin 15°/2, about 25.
        int nodeBound = (int) (2 * ((1 / (1 + gapRatio)) * this.r * Math.sin(Math.toRadians(rotateAngle / 2))));
        // bound must be set: the first node's top-left is placed at the top middle of the bound.
        double x0 = tlPoint.getX() + bound.getWidth() / 2;
        double y0 = tlPoint.getY();
        GNode n0 = nodes[0]; // top point of polygon
        n0.setTLPoint(x0, y0);
        n0.setBound(nodeBound, nodeBound);
        n0.setProperties(getProperties());

        // Put in effective edges (normally there is one edge for every node).
        // If the polygon is closed, the last point joins the first.
        int numEdges = numPoints;
        // An open polygon has n-1 edges, because the closing edge is dropped.
        if (!closed)
            numEdges = numPoints - 1;

        GEdge[] edges = null;
        if (withEdges) {
            edges = new GEdge[numEdges];
        }
        for (int i = 1; i < numPoints; i++) {
            // sideI is the chord from the top vertex to vertex i, laid off i*rotateAngle below
            // horizontal to the left, so vertices run anticlockwise from the top. For a hexagon
            // with side 100, vertex 1 is at (x0-86.6, y0+50).
            double sideI = 2 * this.r * Math.cos(Math.toRadians(90 - (i * rotateAngle)));
            double xi = x0 - (sideI * Math.cos(Math.toRadians(i * rotateAngle)));
            double yi = y0 + (sideI * Math.sin(Math.toRadians(i * rotateAngle)));
            GNode ni = nodes[i];
            ni.setTLPoint((int) xi, (int) yi);
            ni.setBound(nodeBound, nodeBound);
            ni.setProperties(this.props);
            // numEdges is at least numPoints-1, so with edges on, every step adds edge i-1 from
            // node i-1 to node i.
            if (withEdges && i <= numEdges) {
                GEdge ei = new GEdge("e" + i, this.props, nodes[i - 1], ni);
                edges[i - 1] = ei;
            }
        }
        // The closing edge joins the last node back to the top node.
        if (withEdges && closed)
            edges[numEdges - 1] = new GEdge("e" + (numEdges - 1), this.props, nodes[nodes.length - 1], n0);
        // The component keeps a copy of the array, so it is handed over once filled.
        if (withEdges)
            setEdgesArray(edges);
    }

    @Override
    protected void drawMain(Graphics g) {
        super.drawMain(g);

        Color oldColor = g.getColor();
        GNode[] nodes = getNodesArray();
        GEdge[] edges = getEdgesArray();

        if (withCircle) {
            g.setColor(getColor().getBoundColor());
            Point p0 = nodes[0].getCenter(); // top point of polygon
            // The circle has diameter 2r and its top touches the top node's center, so its middle
            // is the circumcentre.
            g.drawOval((int) (p0.getX() - this.r), (int) p0.getY(), (int) (2 * this.r), (int) (2 * this.r));
        }
        for (int j = 0; j < nodes.length; j++) {
            nodes[j].draw(g);
        }
        // Edges are drawn after the nodes, over them.
        for (int j = 0; edges != null && j < edges.length; j++) {
            edges[j].draw(g);
        }
        g.setColor(oldColor);
    }

    @Override
    public void redrawMain(Graphics g) {
        Color oldColor = g.getColor();
        GNode[] nodes = getNodesArray();
        GEdge[] edges = getEdgesArray();
        if (withCircle) {
            g.setColor(getColor().getBoundColor());
            Point p0 = nodes[0].getCenter(); // top point of polygon
            g.drawOval((int) (p0.getX() - this.r), (int) p0.getY(), (int) (2 * this.r), (int) (2 * this.r));
        }
        for (int j = 0; j < nodes.length; j++) {
            nodes[j].redraw(g);
        }
        for (int j = 0; edges != null && j < edges.length; j++) {
            edges[j].redraw(g);
        }
        g.setColor(oldColor);
    }

    @Override
    public void drawAt(GNode atNode, Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        GNode[] nodes = getNodesArray();
        int numPoints = nodes.length;
        double cornerAngle = 180.0 * (numPoints - 2) / numPoints;
        double rotateAngle = 180.0 / numPoints;
        double r = side / 2 / Math.cos(Math.toRadians(cornerAngle / 2));
        double gapRatio = getNumericProperty("SpacerRatio");
        int nodeBound = (int) (2 * ((1 / (1 + gapRatio)) * r * Math.sin(Math.toRadians(rotateAngle / 2))));

        int numEdges = numPoints;
        if (!closed)
            numEdges = numPoints - 1;
        GEdge[] edges = new GEdge[numEdges];
        setEdgesArray(edges);

        // Start point of drawing
        double x0 = atNode.getPoint().getX();
        double y0 = atNode.getPoint().getY();

        for (int i = 1; i < numPoints; i++) {
            double sideI = 2 * r * Math.cos(Math.toRadians(90 - (i * rotateAngle)));
            double xi = x0 - (sideI * Math.cos(Math.toRadians(i * rotateAngle)));
            double yi = y0 + (sideI * Math.sin(Math.toRadians(i * rotateAngle)));
            GNode ni = nodes[i];
            ni.setTLPoint((int) xi, (int) yi);
            ni.setBound(nodeBound, nodeBound);
            if (i <= numEdges) {
                GEdge ei = new GEdge("e" + i, props, nodes[i - 1], ni);
                edges[i - 1] = ei;
            }
        }
        if (closed)
            edges[numEdges - 1] = new GEdge("e" + (numEdges - 1), props, nodes[nodes.length - 1], atNode);
        for (int j = 0; j < numPoints; j++) {
            // An open polygon has one edge fewer than nodes, so the last node is drawn without
            // one. Edge j is drawn before node j, so node j+1 covers its end.
            if (j <= edges.length - 1)
                edges[j].draw(g);
            nodes[j].draw(g);
        }
    }
}
