/*
 * Holds a drawable graph as a list of nodes and a list of edges, and keeps both in step with the
 * component's own visibility and change flags. Placement is anchored either at the component's
 * top-left point or at another shape (atShape). On a changed redraw, update moves every member
 * shape by how far that anchor has shifted since prevPoint, then recomputes the bound from node
 * positions. Subclasses lay the members out in preDraw and may override init, setUp and
 * getShapesForUpdate. Edges are painted before nodes, and equality and hashing go by ID alone.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.NotImplementedException;

public abstract class GraphComponent extends GShape implements Serializable
{
	private static final long serialVersionUID = 389278167000012020L;
	/**
	 * Both vectors are created by the five-argument constructor and handed out live by getNodes
	 * and getEdges, so callers that change those vectors change this graph.
	 */
	private Vector nodes;
	private Vector edges;
	/**
	 * Optional anchor shape. When set, the base point comes from it, and update skips it if it is
	 * the first shape to move.
	 */
	protected GShape atShape=null;
	/**
	 * The anchor position at the last update. The next update moves members by the gap between the
	 * current anchor centre and this point.
	 */
	protected Point prevPoint;
	protected boolean grouped;

	
	protected GraphComponent() {
	}
	protected GraphComponent(String label)
	{
		this(label, (Properties) null);
	}
	public GraphComponent(String label, Properties props)
	{
		this(label, new Point(0, 0), null, null, props);
	}
	public GraphComponent(String label, Point atPoint,
			Dimension bound, Properties props)
	{
		this(label, atPoint, bound, null, props);
	}
	
	public GraphComponent(String label, GShape atShape,
			Dimension bound, GNode[] nodes, Properties props)
	{
		this(label, atShape.getCenter(), bound, nodes, props);
		// The chained constructor has already run init while atShape was still null, so init never
		// saw the anchor here.
		this.atShape = atShape;
	}
	
	public GraphComponent(String label, GShape atShape, Dimension bound,
			Properties props)
	{
		this(label, atShape.getCenter(), bound, null, props);
		this.atShape = atShape;
		// init runs a second time here, now with atShape set.
		init();
	}
	
	public GraphComponent(String label, Point tlPoint, Dimension bound, 
			GNode[] nodes, Properties props)
	{
		super(label, tlPoint, bound, props);
		
		// Copied rather than shared, so later changes to prevPoint do not move tlPoint. It stays
		// null when tlPoint is null.
		if (tlPoint != null) prevPoint = new Point((int)tlPoint.getX(), (int)tlPoint.getY());

		this.nodes = new Vector();
		if (nodes != null) Collections.addAll(this.nodes, nodes);
	
		edges = new Vector();
		
		init();
	}
	
	public void setIsGrouped(boolean grouped)
	{
		this.grouped=grouped;
	}
	
	public boolean getIsGrouped()
	{
		return grouped;
	}
	
	protected Point getBasePoint()
	{
		if (atShape != null)
			return atShape.getPoint();
		else return tlPoint;
	}

	/**
	 * Without an anchor this returns the top-left point, not a computed centre.
	 */
	protected Point getBaseCenterPoint()
	{
		if (atShape != null)
			return atShape.getCenter();
		else return tlPoint;
	}
	
	protected void init() { }
	
	public void drawAt(GNode atNode, Graphics g) { }
	
	public String getProperty(String name)
	{
		return super.getProperty(name);
	}
	
	/**
	 * A missing property yields false. Boolean.parseBoolean is true only for "true", in any letter
	 * case.
	 */
	public boolean getBooleanProperty(String name)
	{
		String val = getProperty(name);
		if (val != null)
			return Boolean.parseBoolean(val);
		else
			return false;
	}
	
	/**
	 * A missing property yields 0. A value that is not a number makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	public double getNumericProperty(String name)
	{
		String val = getProperty(name);
		if (val != null)
			return Double.parseDouble(val);
		else
			return 0;
	}
	
	/**
	 * update casts the result to List, so an override must return a List. The default is the live
	 * node vector.
	 */
	protected Collection getShapesForUpdate()
	{
		return getNodes();
	}
	
	public Vector getNodes()
	{
		return nodes;
	}
	
	/**
	 * Returns null, not an empty array, when there are no nodes.
	 */
	public GNode[] getNodesArray()
	{
		return nodes.isEmpty() ? null : 
			(GNode[]) nodes.toArray(new GNode[nodes.size()]);
	}
	
	public GEdge[] getEdgesArray()
	{
		return edges.isEmpty() ? null :
			(GEdge[]) edges.toArray(new GEdge[edges.size()]);
	}
	
	public Vector getEdges()
	{
		return edges;
	}
	
	public void setIsVisible(boolean visible)
	{
		super.setIsVisible(visible);
		
		if (nodes != null)
		{
			Iterator it = nodes.iterator();
			GNode n;
			while (it.hasNext())
			{
				n = (GNode) it.next();
				n.setIsVisible(visible);
			}
		}
		
		if (edges != null)
		{
			Iterator it = edges.iterator();
			GEdge e;
			while (it.hasNext())
			{
				e = (GEdge) it.next();
				e.setIsVisible(visible);
			}
		}
	}
	
	/**
	 * Collects each edge whose endpoint 0 or 1 equals n. The result is null rather than empty when
	 * none match.
	 */
	public GEdge[] getEdges(GNode n)
	{
		// get edges first
		Collection edges = getEdges();
		Collection nedges = new ArrayList();
		if (edges != null)
		{
			Iterator it = edges.iterator();
			GEdge e;
			while (it.hasNext())
			{
				e = (GEdge) it.next();
				GNode n1 = e.getNode(0);
				GNode n2 = e.getNode(1);
				
				if (n1.equals(n) || n2.equals(n))
					nedges.add(e);
			}
		}
		
		return nedges.size() > 0 ? (GEdge[]) nedges.toArray(new GEdge[nedges.size()]) : null;
	}
	
	
	/**
	 * Copies the elements after clearing. Later changes to the passed collection are not seen, and
	 * passing getEdges() itself empties it before the copy.
	 */
	public void setEdges(Collection edges)
	{
		this.edges.clear();
		this.edges.addAll(edges);
	}
	
	public void setNodesArray(GNode[] nodes)
	{
		this.nodes.clear();
		if (nodes != null)
			Collections.addAll(this.nodes, nodes);
	}
	
	public void setNodes(Collection nodes)
	{
		this.nodes.clear();
		this.nodes.addAll(nodes);
	}
	
	protected void setEdgesArray(GEdge[] edges)
	{
		this.edges.clear();
		if (edges != null)
			Collections.addAll(this.edges, edges);
	}
	
	
	/**
	 * Nodes come first, then edges. Returns null when both are empty.
	 */
	public Collection getShapes()
	{
		Collection shapes = new ArrayList();
		Collection nodes = getNodes();
		Collection edges = getEdges();
		if (nodes != null) shapes.addAll(nodes);
		if (edges != null) shapes.addAll(edges);
		return !shapes.isEmpty() ? shapes : null;
	}
	
	/**
	 * Unlike getShapes, this returns an empty array rather than null when there are no members.
	 */
	public GShape[] getShapesArray()
	{
		GNode[] nodes = getNodesArray();
		GEdge[] edges = getEdgesArray();
		
		int numShapes=0;
		if (nodes != null)
			numShapes += nodes.length;
		if (edges != null)
			numShapes += edges.length;
		GShape[] shapes = new GShape[numShapes];
		
		int i=0;
		if (nodes != null)
		{
			for (i=0; i< nodes.length; i++)
				shapes[i] = nodes[i];
		}
		
		// After the node loop, i equals the node count, or stays 0 with no nodes. With 3 nodes and
		// 2 edges, the edges land in slots 3 and 4.
		if (edges != null)
		{
			for (int j=0; j<edges.length; j++)
				shapes[i+j] = edges[j];
		}
		
		return shapes;
	}
	
	

	/**
	 * Pushes the flag down to every node and edge so they redraw together with the component.
	 */
	public synchronized void setIsChanged(boolean changed)
	{
		super.setIsChanged(changed);
		
		GNode[] nodes = getNodesArray();
		GEdge[] edges = getEdgesArray();
		
		if (nodes != null)
		{
			for (int i=0; i< nodes.length; i++)
			{
				nodes[i].setIsChanged(changed);
				
			}
		}
		
		if (edges != null)
		{
			for (int j=0; j<edges.length; j++)
			{
				edges[j].setIsChanged(changed);
				
			}
		}
	}
	
	/**
	 * Computed from the nodes on first use, when no bound has been set.
	 */
	public Dimension getBound()
	{
		if (bound==null) updateBound();
		return bound;
	}
	
	public boolean contains(GShape shape)
	{
		boolean contains = false;
		
		Collection nodes = getNodes();
		Collection edges = getEdges();
		if (nodes != null && shape instanceof GNode)
		{
			Iterator it = nodes.iterator();
			while (it.hasNext())
			{
				GNode n = (GNode) it.next();
				if (n.equals(shape))
				{
					contains = true; break;
				}
			}
		}
		
		if (!contains && edges != null && shape instanceof GEdge)
		{
			Iterator it = edges.iterator();
			while (it.hasNext())
			{
				GEdge e = (GEdge) it.next();
				if (e.equals(shape))
				{
					contains = true; break;
				}
			}
		}
		
		return contains;
	}
	
	// remove shape from the shapes used to render this
	// component
	public Collection removeShape(GShape shape)
	{
		Collection affectedShapes = new LinkedList();
		if (shape instanceof GNode)
		{
			nodes.remove(shape);
			
			// remove all incident edges as well
			GNode n = (GNode) shape;
			
			// When a node is removed, every edge that contains it is also removed and reported
			// back. Removing an edge reports nothing and returns null.
			for (int i=0; i<edges.size(); i++)
			{
				GEdge e = (GEdge) edges.get(i);
				if (e.contains(n))
				{
					affectedShapes.add(e);
					edges.remove(e);
					// Steps back because the removal shifts later edges left. With edges [a,b,c],
					// where a and b touch the node, removing a at index 0 leaves b at index 0,
					// which is checked next.
					i=i-1;
				}
				
			}
		}
		else edges.remove(shape);
		
		return affectedShapes.size() > 0 ? affectedShapes : null;
	}

	/**
	 * Moves member shapes after the anchor has moved, then refreshes the bound. It must run before
	 * drawing on a changed redraw.
	 */
	protected void update() 
	{
		super.update();

		List shapes = (List) getShapesForUpdate();
		if (shapes != null && !shapes.isEmpty())
		{
			Point np = getBaseCenterPoint();
			
			if (np != null)
			{
				int startIndex = 0;
				// The anchor shape moves by itself, so shifting it again here would move it twice.
				if (atShape != null
						&& atShape.equals(shapes.get(0)))
				{
					// ignore update if at shape
					startIndex=1;
				}
				
				// Example: prevPoint (10,10) and an anchor centre of (15,8) give dx=5 and dy=-2,
				// so each shape's point moves by (5,-2) and prevPoint becomes (15,8).
				double dx = np.getX()-prevPoint.getX();
				double dy = np.getY()-prevPoint.getY();
				GShape s = null;
				
				if (dx != 0 || dy != 0)
				{
					for (int i=startIndex; i<shapes.size(); i++)
					{
						s = (GShape) shapes.get(i);
						// get current shape position
						Point sp = s.getPoint();
						double x = sp.getX();
						double y = sp.getY();
						// get updated shape position
						x+=dx; y+=dy;
						sp.setLocation(x, y);
					} // ends for
				}
				
				prevPoint.setLocation(np.getX(), np.getY());
			}
		}
		
		
		updateBound();
	}

	protected void updateHighlighted()
	{
		if (hshape != null)
			setUpHighlightedShape(hshape);
	}
	
	protected void updateControl()
	{
		if (cshape != null)
			setUpHighlightedShape(cshape);
			
	}
	
	
	/**
	 * Width and height are the spread of the nodes' top-left points, so node sizes are not added.
	 * Nodes at (0,0), (30,10) and (5,40) give 30 by 40. With no nodes the bound is 0 by 0.
	 */
	protected void updateBound()
	{
		Collection nodes = getNodes();
		// update bounds
		if (nodes != null)
		{
			double mx=0, my=0;
			double Mx=0, My=0;
			double x=0, y=0;
			boolean first = true;
			
			Iterator it = nodes.iterator();
			while (it.hasNext())
			{
				GNode n = (GNode) it.next();
				Point p = n.getPoint();
				x = p.getX(); y = p.getY();
				
				
				// The first node seeds all four extremes, so the result does not depend on the
				// starting zeros.
				if (first || mx > x) mx = x;
				if (first || my > y) my = y;
				if (first || Mx < x) Mx = x;
				if (first || My < y) My = y;
				first = false;
			}
			
			setBound(Mx-mx, My-my);
		}
	}
	
	
	/**
	 * Order matters here: update moves the shapes first, then preDraw lays them out. The changed
	 * flag is cleared only at the end so that the AutoUpdate check can still see it.
	 */
	public void redraw(Graphics g)
	{
		if (!getIsVisible()) return;
		
		if (isChanged())
		{
			update();
		}
		
		if (isRefresh())
		{
			preDraw(g, false);
			setIsRefresh(false);
		}
		else if (isAltDrawing()
			&& altDrawer != null)
		{
			altDrawer.drawTo(g, this);
		}
		else
		{
			// A missing AutoUpdate property counts as true, so only an explicit "false" stops
			// preDraw on changes.
			String autoUpdateStr = getProperty("AutoUpdate");
			boolean autoUpdate=true;
			if (autoUpdateStr != null)
				autoUpdate = Boolean.parseBoolean(autoUpdateStr);
			
			if (isChanged() && autoUpdate)
			{
				preDraw(g, true);
			}
		}
			
			
		redrawBefore(g);
		redrawMain(g);
		redrawAfter(g);
		
		if (isChanged())
			setIsChanged(false);
	}
	
	
	protected void drawBefore(Graphics g)
	{
		super.drawBefore(g);
	}
	
	/**
	 * Edges are drawn first so that nodes paint over the line ends.
	 */
	protected void drawMain(Graphics g)
	{
		if (this.edges != null)
		{
			// draw all edges
			Iterator it = edges.iterator();
			while (it.hasNext())
			{
				((GEdge) it.next()).draw(g);
			}
		}
		
		if (this.nodes != null)
		{
			// draw all nodes
			Iterator it = nodes.iterator();
			while (it.hasNext())
				((GNode) it.next()).draw(g);
		}
	}
	
	protected void redrawMain(Graphics g)
	{
		if (this.edges != null)
		{
			// draw all edges
			Iterator it = edges.iterator();
			while (it.hasNext())
			{
				((GEdge) it.next()).redraw(g);
			}
		}
		
		if (this.nodes != null)
		{
			// draw all nodes
			Iterator it = nodes.iterator();
			while (it.hasNext())
				((GNode) it.next()).redraw(g);
		}
	}
	
	
	protected void drawAfter(Graphics g)
	{
		super.drawAfter(g);
	}
	
	
	/**
	 * Fills the given outline at 60% opacity in the colour from the Color.LightGreen3 hex
	 * property, then restores the caller's colour and composite.
	 */
	protected void drawOverlay(Graphics g, int[] xs, int[] ys)
	{
		Graphics2D g2 = (Graphics2D) g;
		Composite oldcomp = g2.getComposite();
		Color oldcolor = g2.getColor();
		
		// set overlay
		float level = 0.6f;
		Composite alphaComp = AlphaComposite.getInstance
				(AlphaComposite.SRC_OVER, level);
		g2.setColor(Color.decode("0x"+getProperty("Color.LightGreen3")));
		g2.setComposite(alphaComp);
		
		
		// Two points are widened to the axis-aligned rectangle that has them as opposite corners:
		// (0,0) and (10,5) give (0,0), (10,0), (10,5), (0,5).
		if (xs.length == 2)
		{
			// theres only two points, so it's a line, not a polygon!
			// we draw a quadrilateral instead
			int[] xs1 = new int[4];
			int[] ys1 = new int[4];
			int dX=xs[1]-xs[0]; int dY=ys[1]-ys[0];
			
			xs1[0] = xs[0]; xs1[1] = xs[0]+dX; xs1[2] = xs[1]; xs1[3]=xs[0];
			ys1[0] = ys[0]; ys1[1] = ys[0]; ys1[2] = ys[1]; ys1[3]=ys[1];
				
			g2.fillPolygon(xs1, ys1, xs1.length);
		}
		else
			g2.fillPolygon(xs, ys, xs.length);
		
		
		// restore color and composite
		g2.setColor(oldcolor);
		g2.setComposite(oldcomp);
	}
	
	
	// draw a rectangular bound around a collection of nodes
	protected void drawBound(Graphics g, Collection nodes, double boundWidth)
	{
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		
		
		if (nodes != null)
		{
			// One vertex per node centre, in collection order, so the outline follows the node
			// order rather than a hull.
			int xs[] = new int[nodes.size()];
			int ys[] = new int[xs.length];
			int i=0;
			
			Iterator it = nodes.iterator();
			while (it.hasNext())
			{
				GNode gnode = (GNode) it.next();
				Point p = gnode.getCenter();
				
				xs[i] = (int) p.getX();
				ys[i] = (int) p.getY();
				
				i++;
			}
			

			// The outline is drawn in the component's background colour, and the previous colour
			// is restored afterwards.
			Color dc = color.getBgColor();
			g2.setColor(dc);
			
			if (xs.length == 2)
			{
				// theres only two points, so it's a line, not a polygon!
				// we draw a quadrilateral instead
				int[] xs1 = new int[4];
				int[] ys1 = new int[4];
				int dX=xs[1]-xs[0]; int dY=ys[1]-ys[0];
				
				xs1[0] = xs[0]; xs1[1] = xs[0]+dX; xs1[2] = xs[1]; xs1[3]=xs[0];
				ys1[0] = ys[0]; ys1[1] = ys[0]; ys1[2] = ys[1]; ys1[3]=ys[1];
					
				g2.drawPolygon(xs1, ys1, xs1.length);
			}
			else
				g2.drawPolygon(xs, ys, xs.length);
		}
		
		g2.setColor(oldColor);
	}
	
	
	/**
	 * Appends to the live vector without checking for duplicates.
	 */
	public void addNode(GNode gn)
	{
		((Vector) getNodes()).add(gn);
	}
	
	public void addEdge(GEdge ge)
	{
		((Vector) getEdges()).add(ge);
	}
	
	public void addNodes(GNode[] nodes, Graphics g)
	{ }
	
	
	/**
	 * Ends in setUp, which throws NotImplementedException unless a subclass overrides it.
	 */
	public void drawTo(Graphics g, GShape targetShape)
	{
		setUp(g, targetShape);
	}
	
	
	protected void setUp(Graphics g, GShape shape)
	{
		throw new NotImplementedException("not implemented by "
				+getClass());
	}
	
	/**
	 * Matches any GraphComponent with an equal ID, whatever its subclass or members.
	 */
	public boolean equals(Object otherShape)
	{
		boolean equal = false;
		if (otherShape != null && otherShape instanceof GraphComponent)
				equal = getID().equals(((GraphComponent) otherShape).getID());
		
		return equal;
	}

	/**
	 * Derived from the ID, which equals compares here.
	 */
	public int hashCode()
	{
		return getID().hashCode();
	}

}
