/*
 * Keeps drawable shapes in an ordered list of named layers, paints them back to front in this
 * Swing component, and tracks how shapes relate through two maps. The draw methods follow one
 * pattern: build a shape or graph component, let it pre-draw with this component's Graphics, move
 * the layout cursor down by its height, add it to a layer, then request a repaint. Shapes added
 * this way are also queued in the new_components layer so the next paint draws them fresh.
 * shapeIndex maps a node or shape to the components and edges that contain it. shapeContextMap
 * maps a base shape to the context shapes drawn for it, and the remove, toggle and search methods
 * keep these maps, the layers and the selection in step. paintComponent grows the preferred size
 * afterwards on the event queue, and save/load round-trip the whole component through Java
 * serialization.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.PropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;

/**
 * Holds a collection of shapes parameterised by named properties.
 */
public class GraphUI extends JComponent implements Serializable {

	/**
	 * Fixed so that a file written by save can still be read by load as long as the class stays
	 * serial-compatible.
	 */
	private static final long serialVersionUID = 389278167000000001L;
	/**
	 * Transient, so a deserialized instance has no handler; load copies fields into the current
	 * instance, which keeps its own.
	 */
	private transient CommonScreenHandler csh;
	/**
	 * Named parameters for drawing; for example paintComponent decodes Canvas.BackgroundColor from
	 * it, and getMode/setMode keep the mode under the key "mode".
	 */
	private Properties props;
	/**
	 * Layers in paint order, back to front; getLayerFromDef also addresses them by their position
	 * in this list.
	 */
	private List layers;
	/**
	 * In this class it is only cleared by resetGraph and replaced by load.
	 */
	private Map transformation;
	/**
	 * Base shape to the list of context shapes drawn for it, in insertion order;
	 * removeShapeContext trims from the front, so the oldest go first.
	 */
	private Map shapeContextMap;
	/**
	 * Node or shape to the components and edges that contain it: an edge is listed under both end
	 * nodes, and a component under each non-edge member.
	 */
	private Map shapeIndex;
	/**
	 * Origin at (0,0): anchors the canvas label and is the reference corner in updateSize.
	 */
	private Point p0;
	/**
	 * Layout cursor: it starts at the inset corner, update moves it down by each new shape's
	 * height, and paths with no start point begin here.
	 */
	private Point pX;
	/**
	 * Parsed from GapY, default 50; it is stored and copied by load but not read for layout here.
	 */
	private double gapY;
	/**
	 * Parsed from InsetY, default 50; it is the cursor's starting y and the margin added below
	 * content when the canvas grows.
	 */
	private double insetY;
	/**
	 * Parsed from InsetX, default 50; it is the cursor's x and the margin added to the right when
	 * the canvas grows.
	 */
	private double insetX;
	/**
	 * True until the first paint and again after clear or load; on that pass unchanged shapes get
	 * draw() instead of redraw().
	 */
	private boolean firstTime = true;
	/**
	 * Shape to the list of angles getFeasibleAngle has already handed out for it, so each later
	 * path from that shape gets a different tilt.
	 */
	private Map usedAngles;
	/**
	 * Shared instance created by the first call to getDrawingInstance(Properties).
	 */
	private static GraphUI drawingInstance;
	protected String name;
	/**
	 * Optional canvas title, created by setLabel and painted before any layer, so shapes paint
	 * over it.
	 */
	protected TextBox label;
	/**
	 * One reusable note box (black on yellow); drawNote moves and relabels it rather than creating
	 * new boxes.
	 */
	protected TextBox toolTipText;
	/**
	 * Transient; getSelectedShape() returns its last element, which getClosestShape keeps as the
	 * latest hit.
	 */
	private transient List selectedShapes;
	/**
	 * Transient; built lazily once by getPropertyObjects.
	 */
	private transient Collection propObjects;

	/**
	 * The constructor creates six layers, in the order bottom, background, user_shapes,
	 * components, new_components, top; none_selectables and ctrl_shapes are not among them.
	 */
	public static final String LAYER_BOTTOM = "bottom";
	public static final String LAYER_BACKGROUND = "background";
	public static final String LAYER_TOP = "top";
	public static final String LAYER_COMPONENTS = "components";
	/**
	 * Layer used as a queue of shapes not yet drawn; paintComponent never paints this layer
	 * itself.
	 */
	public static final String LAYER_NEW_COMPONENTS = "new_components";
	public static final String LAYER_SHAPES = "user_shapes";
	public static final String LAYER_NONE_SELECTABLE = "none_selectables";
	public static final String LAYER_CTRL_SHAPES = "ctrl_shapes";
	/**
	 * Prefix that makes Color.decode read a bare hex string, such as FFFFFF for white, as a
	 * hexadecimal number.
	 */
	private static final String ZEROX = "0x";
	private static final double SHAPE_DISTANCE_THRESHOLD = 40;

	/**
	 * Uses a set of properties to parameterise the drawing.
	 * 
	 * @param props
	 *            the Properties object
	 */
	protected GraphUI(Properties props) {
		// The caller's Properties object is kept, not copied, so later setProperty calls on either
		// side are seen by both.
		this.props = props;
		layers = new LinkedList();
		transformation = new HashMap();
		Layer components = new Layer(LAYER_COMPONENTS);
		Layer newComponents = new Layer(LAYER_NEW_COMPONENTS);
		Layer shapeBufferBottom = new Layer(LAYER_BOTTOM);
		Layer shapeBackground = new Layer(LAYER_BACKGROUND);
		Layer shapeBufferTop = new Layer(LAYER_TOP);
		Layer userShapes = new Layer(LAYER_SHAPES);
		// Insertion order is paint order: bottom is painted first and top last, over everything
		// else.
		layers.add(shapeBufferBottom);
		layers.add(shapeBackground);
		layers.add(userShapes);
		layers.add(components);
		layers.add(newComponents);
		layers.add(shapeBufferTop);
		shapeContextMap = new HashMap();
		shapeIndex = new HashMap();
		selectedShapes = new ArrayList();
		usedAngles = new HashMap();
		p0 = new Point(0, 0);
		// A non-numeric GapY, InsetY or InsetX makes parseDouble throw NumberFormatException and
		// the constructor fail.
		String gap = props.getProperty("GapY", "50");
		gapY = Double.parseDouble(gap);
		String insetYStr = props.getProperty("InsetY", "50");
		insetY = Double.parseDouble(insetYStr);
		String insetXStr = props.getProperty("InsetX", "50");
		insetX = Double.parseDouble(insetXStr);
		// With the defaults, the cursor starts at (50,50).
		pX = new Point((int) insetX, (int) insetY);
		// Created with no label, so nothing shows until drawNote sets one and DisplayToolTip is
		// true.
		toolTipText = new TextBox(null, pX, null, props);
		toolTipText.getColor().setFgColor(Color.BLACK);
		toolTipText.getColor().setBgColor(Color.YELLOW);
	}

	/**
	 * drawHighlightedShape and drawCtrlShape call the handler, so it must be set before either
	 * runs.
	 */
	protected void setHandler(CommonScreenHandler csh) {
		this.csh = csh;
	}

	protected CommonScreenHandler getHandler() {
		return csh;
	}

	/**
	 * Lazy shared instance, without synchronization; props only matter on the first call, and
	 * later calls return the same instance whatever props they pass.
	 */
	protected static GraphUI getDrawingInstance(Properties props) {
		if (drawingInstance == null) {
			drawingInstance = new GraphUI(props);
		}
		return drawingInstance;
	}

	/**
	 * Returns null until the Properties overload has been called once.
	 */
	protected static GraphUI getDrawingInstance() {
		return drawingInstance;
	}

	/**
	 * Returns the parameterising properties
	 * 
	 * @return the parameterising properties
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * Returns the value for a parameterising property
	 * 
	 * @param name
	 *            the name of the property
	 * @return the value of the property
	 */
	public String getProperty(String name) {
		// Returns null both when there are no properties and when the name is absent.
		if (props != null) {
			return props.getProperty(name);
		}
		return null;
	}

	/**
	 * Returns -1 when there are no properties or no "mode" key; a non-integer value makes parseInt
	 * throw.
	 */
	public int getMode() {
		int mode = -1;
		if (props != null) {
			String ms = props.getProperty("mode");
			if (ms != null) {
				mode = Integer.parseInt(ms);
			}
		}
		return mode;
	}

	/**
	 * Stored as a decimal string so that getMode can parse it back.
	 */
	public void setMode(int mode) {
		if (props != null) {
			props.setProperty("mode", mode + "");
		}
	}

	/**
	 * Paints the background, the label, then every layer except new_components in list order, and
	 * finally the tooltip.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
		// Canvas.BackgroundColor must be a hex colour without prefix; for example, 336699 decodes
		// as 0x336699.
		Color bg = Color.decode(ZEROX
				+ props.getProperty("Canvas.BackgroundColor"));

		Dimension size = getSize();

		Color oc = g.getColor();
		g.setColor(bg);
		g.fillRect(0, 0, (int) size.getWidth(), (int) size.getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The label is forced unmovable on every paint.
		if (label != null) {
			label.setIsMovable(false);
			label.draw(g);
		}

		// Shapes drawn for the first time or changed; their bounds may extend past the current
		// size, so they feed updateSize below.
		final Collection forUpdateSize = new ArrayList();

		// A shape in both a normal layer and ncl has never been drawn: it is drawn where its
		// normal layer puts it and leaves the queue, so the next pass treats it as existing.
		Layer ncl = getLayer(LAYER_NEW_COMPONENTS);
		for (int li = 0; li < layers.size(); li++) {
			Layer layer = (Layer) layers.get(li);
			if (!layer.equals(ncl)) {
				for (int bi = 0; bi < layer.size(); bi++) {
					GShape shape = (GShape) layer.get(bi);
					// Layer.contains uses the shapes' own equals, not identity.
					if (ncl.contains(shape)) {
						shape.draw(g);
						forUpdateSize.add(shape);
						ncl.remove(shape);
					} else {
						// A changed shape is redrawn and also rechecked for size.
						if (shape.isChanged()) {
							forUpdateSize.add(shape);
						}
						// On the first pass unchanged shapes get a full draw; afterwards every
						// shape, and changed ones on any pass, go through redraw.
						if (firstTime && !shape.isChanged()) {
							shape.draw(g);
						} else {
							shape.redraw(g);
						}
					}
				}
			}
		}

		// Resizing is queued on the event thread, so setSize and setPreferredSize run after this
		// paint returns rather than during it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!forUpdateSize.isEmpty()) {
					Iterator it = forUpdateSize.iterator();
					while (it.hasNext()) {
						updateSize(g, p0, (GShape) it.next());
					}
				}
			}
		});

		// The tooltip is painted only when DisplayToolTip parses as true and its label is
		// non-empty.
		String dtts = getProperty("DisplayToolTip");
		boolean dtt = false;
		if (dtts != null) {
			dtt = Boolean.parseBoolean(dtts);
		}

		if (dtt) {
			String tt = toolTipText.getLabel();
			if ((tt != null) && !tt.equals("")) {
				if (toolTipText.isChanged()) {
					toolTipText.redraw(g);
				} else {
					toolTipText.draw(g);
				}
			}
		}
		// From now on paint passes use redraw for existing shapes.
		firstTime = false;
	}

	/**
	 * Scans only the selected shapes and returns those marked changed, or null when there are
	 * none; the deep flag is not read.
	 */
	private Collection getChangedShapes(boolean deep) {
		Collection changed = new ArrayList();
		Iterator it = selectedShapes.iterator();
		while (it.hasNext()) {
			GShape s = (GShape) it.next();
			if (s.isChanged()) {
				changed.add(s);
			}
		}
		return (changed.size() > 0 ? changed : null);
	}

	/**
	 * Puts a component in the components layer, queues it for first drawing and indexes all its
	 * members.
	 */
	private void add(GraphComponent gc) {
		add(gc, null, getLayer(LAYER_COMPONENTS), true);
	}

	/**
	 * Any layer other than new_components also queues the component there so paintComponent gives
	 * it a first full draw; with toIndex, newShape (or, when null, every member) is indexed under
	 * gc.
	 */
	private void add(GraphComponent gc, GShape newShape, Layer layer,
			boolean toIndex) {
		Layer newComponents = getLayer(LAYER_NEW_COMPONENTS);
		if (!layer.equals(newComponents)) {
			newComponents.add(gc);
		}
		layer.add(gc);
		if (toIndex) {
			indexComponent(gc, newShape);
		}
	}

	/**
	 * Plain shapes go straight into the layer without being queued in new_components; with
	 * toIndex, indexShape indexes edges and components only.
	 */
	private void add(GShape s, Layer layer, boolean toIndex) {
		if (s instanceof GraphComponent) {
			add((GraphComponent) s, layer, toIndex);
		} else {
			layer.add(s);
			if (toIndex) {
				indexShape(s);
			}
		}
	}

	/**
	 * Removes the shape from the layer and from the selection; index keys are kept even when their
	 * lists become empty.
	 */
	private void remove(GShape gc, Layer layer, boolean updateIndex) {
		layer.remove(gc);
		selectedShapes.remove(gc);
		if (updateIndex) {
			// For a component, each indexed shape it contains is also removed from every other
			// component listed for that shape, and this component is dropped from the shape's
			// list.
			if (gc instanceof GraphComponent) {
				GraphComponent gcomp = (GraphComponent) gc;
				Iterator it = shapeIndex.keySet().iterator();
				while (it.hasNext()) {
					GShape s = (GShape) it.next();
					if (gcomp.contains(s)) {
						Collection shapes = (Collection) shapeIndex.get(s);
						if (shapes != null) {
							Iterator sit = shapes.iterator();
							while (sit.hasNext()) {
								GShape ogc = (GShape) sit.next();
								if ((ogc instanceof GraphComponent)
										&& !ogc.equals(gcomp)) {
									((GraphComponent) ogc).removeShape(s);
								}
							}
							shapes.remove(gcomp);
						}
					}
				}
			} else {
				// A plain shape loses its own index entry, but lists under other keys that name it
				// are left as they are.
				shapeIndex.remove(gc);
			}
		}
	}

	/**
	 * Builds a hub component either on an existing node or at a position derived from
	 * Node.MaxWidth, optionally adds edges from index pairs, then lays it out, adds and indexes
	 * it.
	 */
	public GraphComponent drawHub(GNode existingNode, GNode[] nodes,
			int[][] edges, Dimension d, Properties props) {
		// With no size given the hub bound is 60 wide by 30 high.
		if (d == null) {
			double r = 30;
			double boundY = r;
			double boundX = 2 * r;
			d = new Dimension((int) boundX, (int) boundY);
		}
		// Writes into the caller's props, so AutoUpdate stays false there after this call.
		props.setProperty("AutoUpdate", "false");
		// Node.MaxWidth must be present and numeric. For example, with 40 and a 60-wide bound the
		// hub sits at (50+20+30, 50+20) = (100, 70).
		double maxNodeBound = Double.parseDouble(props
				.getProperty("Node.MaxWidth"));
		Point p = null;
		if (existingNode != null) {
			p = existingNode.getCenter();
		} else {
			p = new Point((int) (50 + 0.5 * maxNodeBound + 0.5 * d.getWidth()),
					(int) (50 + 0.5 * maxNodeBound));
		}
		HubComponent hc = null;
		if (existingNode != null) {
			hc = new HubComponent("Hub", existingNode, d, nodes, props);
		} else {
			hc = new HubComponent("Hub", p, d, nodes, props);
		}
		hc.preDraw(getGraphics());
		if (edges != null) {
			generateEdges(hc, edges);
		}
		// Moves the layout cursor down by the hub's height.
		update(hc, d);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * Same layout as the index-pair overload, but the hub is always placed at the computed default
	 * position and takes ready-made edges.
	 */
	public GraphComponent drawHub(GNode[] nodes, GEdge[] edges, Dimension d,
			Properties props) {
		if (d == null) {
			double r = 30;
			double boundY = r;
			double boundX = 2 * r;
			d = new Dimension((int) boundX, (int) boundY);
		}
		props.setProperty("AutoUpdate", "false");
		double maxNodeBound = Double.parseDouble(props
				.getProperty("Node.MaxWidth"));
		Point p = null;
		p = new Point((int) (50 + 0.5 * maxNodeBound + 0.5 * d.getWidth()),
				(int) (50 + 0.5 * maxNodeBound));
		HubComponent hc = null;
		hc = new HubComponent("Hub", p, d, nodes, edges, props);
		hc.preDraw(getGraphics());
		update(hc, d);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * Centres a hub on an existing edge; unlike the other overloads it neither sets AutoUpdate nor
	 * reads Node.MaxWidth.
	 */
	public GraphComponent drawHub(GEdge existingEdge, GNode[] nodes,
			int[][] edges, Dimension d, Properties props) {
		if (d == null) {
			double r = 30;
			double boundY = r;
			double boundX = 2 * r;
			d = new Dimension((int) boundX, (int) boundY);
		}
		Point p = existingEdge.getCenter();
		HubComponent hc = new HubComponent("Hub", p, d, nodes, props);
		hc.preDraw(getGraphics());
		if (edges != null) {
			generateEdges(hc, edges);
		}
		update(hc, d);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * Segment length comes from Path.SegmentLength, default 50; nodes must be non-empty, since the
	 * first node's point is read.
	 */
	public GraphComponent drawFreePath(GNode[] nodes) {
		String lengthStr = props.getProperty("Path.SegmentLength");
		double length = 50;
		if (lengthStr != null) {
			length = Double.parseDouble(lengthStr);
		}
		Point p = nodes[0].getPoint();
		if (p == null) {
			// A path whose first node has no point starts at insetX and the cursor's current y.
			p = new Point((int) insetX, (int) pX.getY());
		}
		FreePathComponent hc = new FreePathComponent("Path", length, p, null,
				nodes, props);
		Dimension bound = hc.getBound();
		update(hc, bound);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * Replaces the table data using this component's Graphics, then repaints.
	 */
	protected void updateTable(TableComponent tc, Vector headers, Vector columns) {
		tc.setData(headers, columns, getGraphics());
		repaint();
	}

	/**
	 * The bound used to move the cursor is read after preDraw, so it reflects the pre-drawn size.
	 */
	protected GraphComponent drawTable(String label, String caption, Point p,
			Dimension bound, Vector headers, Vector columns, Properties props) {
		TableComponent tc = new TableComponent(label, caption, p, bound,
				headers, columns, props);
		Graphics g = getGraphics();
		tc.preDraw(g);
		Dimension b = tc.getBound();
		update(tc, b);
		add(tc);
		repaint();
		return tc;
	}

	/**
	 * Appends one row in place, without moving the layout cursor.
	 */
	protected void updateTableIncremental(TableComponent tc, Vector row) {
		tc.addRow(row, getGraphics());
		repaint();
	}

	/**
	 * Lays out a path of nodes starting at the first node's point; drawEdges is not read here.
	 */
	public GraphComponent drawPath(GNode[] nodes, Properties props,
			boolean drawEdges) {
		String lengthStr = props.getProperty("Path.SegmentLength");
		double length = 50;
		if (lengthStr != null) {
			length = Double.parseDouble(lengthStr);
		}
		Point p = nodes[0].getPoint();
		if (p == null) {
			// A clone, so later moves of the cursor do not shift this path's start point.
			p = (Point) pX.clone();
		}
		PathComponent hc = new PathComponent("Path", length, p, null, nodes,
				props);
		Dimension bound = hc.getBound();
		update(hc, bound);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * The path is anchored at n0 rather than at a point.
	 */
	public GraphComponent drawPathFrom(GNode n0, GNode[] nodes, Properties props) {
		String lengthStr = props.getProperty("Path.SegmentLength");
		double length = 50;
		if (lengthStr != null) {
			length = Double.parseDouble(lengthStr);
		}
		Point p = nodes[0].getPoint();
		if (p == null) {
			p = (Point) pX.clone();
		}
		PathComponent hc = new PathComponent("Path", length, n0, null, nodes,
				props);
		Dimension bound = hc.getBound();
		update(hc, bound);
		add(hc);
		repaint();
		return hc;
	}

	/**
	 * Builds a path from nodes[0] whose tilt is chosen so that it differs from earlier paths at
	 * the same start node.
	 */
	public GraphComponent updatePath(Properties props, GNode[] nodes) {
		GNode startNode = nodes[0];
		String lengthStr = props.getProperty("Path.SegmentLength");
		String tiltAngleStr = props.getProperty("Path.TiltAngle");
		double tiltAngle = 45;
		if (tiltAngleStr != null) {
			// For example, with Path.TiltAngle 45, the first path from a node gets 90 and the next
			// gets 225 (see getFeasibleAngle).
			tiltAngle = getFeasibleAngle(Double.parseDouble(tiltAngleStr),
					startNode);
		}
		// The chosen angle is written back into the caller's props; when the key was absent, 45 is
		// written.
		props.setProperty("Path.TiltAngle", tiltAngle + "");
		double length = 50;
		if (lengthStr != null) {
			length = Double.parseDouble(lengthStr);
		}
		PathComponent pc = new PathComponent("Path", length,
				startNode.getPoint(), null, nodes, props);
		Dimension bound = pc.getBound();
		update(pc, bound);
		add(pc);
		repaint();
		return pc;
	}

	/**
	 * Each row of edges is a pair of indices into the component's node array; for example {0,2}
	 * gives an edge labelled e0->2. An index outside the array throws.
	 */
	private void generateEdges(GraphComponent gc, int[][] edges) {
		GNode[] nodes = gc.getNodesArray();
		Collection edgeObjs = new ArrayList();
		for (int j = 0; j < edges.length; j++) {
			int n1i = edges[j][0];
			int n2i = edges[j][1];
			GNode n1 = nodes[n1i];
			GNode n2 = nodes[n2i];
			GEdge e = new GEdge("e" + n1i + "->" + n2i, props, n1, n2);
			edgeObjs.add(e);
		}
		gc.setEdges(edgeObjs);
	}

	/**
	 * A null newProps falls back to the canvas properties; repaint false lets callers add edges
	 * before the canvas is repainted.
	 */
	public GraphComponent drawSemiPolygonEclipse(GNode node1, GNode node2,
			GNode[] nodes, Properties newProps, Dimension d, boolean repaint) {
		if (newProps == null) {
			newProps = props;
		}
		GraphComponent pc = new SemiPolygonEclipseComponent(
				"SemiPolygonEclipse", d, node1, node2, nodes, null, newProps);
		Graphics g = getGraphics();
		pc.preDraw(g);
		Dimension bound = pc.getBound();
		update(pc, bound);
		add(pc);
		if (repaint) {
			repaint();
		}
		return pc;
	}

	/**
	 * The component is pre-drawn, moves the cursor, and is added and indexed in the components
	 * layer.
	 */
	protected GraphComponent drawSemiPolygon(GNode node1, GNode node2,
			GNode[] nodes, Properties newProps, boolean repaint) {
		if (newProps == null) {
			newProps = props;
		}
		GraphComponent pc = new SemiPolygonComponent("Polygon", node1, node2,
				null, nodes, null, newProps);
		Graphics g = getGraphics();
		pc.preDraw(g);
		Dimension bound = pc.getBound();
		update(pc, bound);
		add(pc);
		if (repaint) {
			repaint();
		}
		return pc;
	}

	/**
	 * The edges are set after the polygon is added, so the polygon is indexed before it has these
	 * edges.
	 */
	protected GraphComponent drawSemiPolygon(GNode node1, GNode node2,
			GNode[] nodes, GEdge[] edges, Properties newProps, boolean repaint) {
		GraphComponent cxtShape = (GraphComponent) drawSemiPolygon(node1,
				node2, nodes, newProps, repaint);
		((GraphComponent) cxtShape).setEdgesArray(edges);
		return cxtShape;
	}

	/**
	 * Draws a semi-polygon between node1 and node2, chains it with connector edges, and records it
	 * as context of baseEdge.
	 */
	protected GShape drawSemiPolygon(GEdge baseEdge, GNode node1, GNode node2,
			GNode[] nodesToDraw, int[][] edges, Properties props) {
		GraphComponent cxtShape = (GraphComponent) drawSemiPolygon(node1,
				node2, nodesToDraw, props, false);
		if (edges != null) {
			List edgeObjs = new LinkedList();

			// The chain runs node1, the listed edges, then the last node to node2, so one pair
			// {0,1} over two nodes yields three edges.
			GEdge efirst = new GEdge("e->0", props, node1, nodesToDraw[0]);
			edgeObjs.add(efirst);

			for (int i = 0; i < edges.length; i++) {
				int n1i = edges[i][0];
				int n2i = edges[i][1];
				GNode n1 = nodesToDraw[n1i];
				GNode n2 = nodesToDraw[n2i];

				GEdge e = null;
				// Pairs more than one position apart become arcs; for example {0,2} is an arc and
				// {1,2} a straight edge.
				if (Math.abs(n1i - n2i) > 1) {
					// This changes the shared props, so every later edge built from the same props
					// also sees the new fill colour.
					props.setProperty(".Edge.FillColor", props
							.getProperty("Color.Blue1"));
					e = new GEdgeArc("e" + n1i + "->" + n2i, props, n1, n2);
				} else {
					e = new GEdge("e" + n1i + "->" + n2i, props, n1, n2);
				}
				edgeObjs.add(e);
			}

			GEdge elast = new GEdge("e" + (nodesToDraw.length - 1) + "->",
					props, nodesToDraw[nodesToDraw.length - 1], node2);
			edgeObjs.add(elast);

			GEdge[] edgeArr = new GEdge[edgeObjs.size()];
			edgeObjs.toArray(edgeArr);

			cxtShape.setEdgesArray(edgeArr);
		}
		if (baseEdge != null) {
			List context = (List) shapeContextMap.get(baseEdge);
			if (context == null) {
				context = new LinkedList();
				shapeContextMap.put(baseEdge, context);
			}
			context.add(cxtShape);
		}
		Dimension bound = cxtShape.getBound();
		update(cxtShape, bound);
		repaint();
		return cxtShape;
	}

	/**
	 * The edge gets an empty label.
	 */
	protected GEdge drawEdge(GNode n1, GNode n2, Properties props,
			boolean repaint) {
		GEdge e = new GEdge("", props, n1, n2);
		drawEdge(e, repaint);
		return e;
	}

	/**
	 * The edge goes straight into the components layer, not into the new_components queue, and is
	 * indexed under both of its nodes.
	 */
	protected void drawEdge(GEdge e, boolean repaint) {
		getLayer(LAYER_COMPONENTS).add(e);
		indexEdge(e);
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Lines are added unindexed and unqueued, so no removal or search through the index finds
	 * them.
	 */
	public Line drawLine(Point p1, Dimension d, Properties props,
			boolean repaint) {
		Line l = new Line(p1, d, props);
		add(l, getLayer(LAYER_COMPONENTS), false);
		if (repaint) {
			repaint();
		}
		return l;
	}

	/**
	 * -1_components addresses the layer just behind components, which with the default order is
	 * user_shapes.
	 */
	protected GShape drawScript(GShape atShape, Script objScript,
			Properties props) {
		GScriptedShape gshape = new GScriptedShape(objScript.getName(),
				atShape, objScript, props);
		String layerDef = "-1_" + LAYER_COMPONENTS;
		addShape(gshape, layerDef, true);
		return gshape;
	}

	/**
	 * Builds the scripted shape without adding it to any layer or moving the cursor.
	 */
	protected GShape createFromScript(GShape atShape, Script objScript,
			Properties props) {
		GScriptedShape gshape = new GScriptedShape(objScript.getName(),
				atShape, objScript, props);
		return gshape;
	}

	/**
	 * Same as the shape-anchored variant, but positioned at a point.
	 */
	protected GShape createFromScript(Point atPoint, Script objScript,
			Properties props) {
		GScriptedShape gshape = new GScriptedShape(objScript.getName(),
				atPoint, objScript, props);
		return gshape;
	}

	/**
	 * Unlike the shape-anchored variant, this anchors the scripted shape at a point; the layer is
	 * resolved the same way.
	 */
	protected GShape drawScript(Point atPoint, Script objScript,
			Properties props) {
		GScriptedShape gshape = new GScriptedShape(objScript.getName(),
				atPoint, objScript, props);
		String layerDef = "-1_" + LAYER_COMPONENTS;
		if (layerDef != null) {
			addShape(gshape, layerDef, true);
		}
		return gshape;
	}

	/**
	 * layerDef must resolve to a layer (see getLayerFromDef); if it does not, l is null and l.add
	 * throws. The shape is not indexed.
	 */
	protected void addShape(GShape s, String layerDef, boolean repaint) {
		Layer newComponents = getLayer(LAYER_NEW_COMPONENTS);

		Layer l = getLayerFromDef(layerDef, true);

		newComponents.add(s);
		l.add(s);
		update(s, s.getBound());
		if (repaint) {
			repaint();
		}
	}

	/**
	 * A null layerDef puts the component in the components layer.
	 */
	protected void drawComponent(GraphComponent gc, String layerDef,
			boolean repaint) {
		drawComponent(gc, null, layerDef, repaint);
	}

	/**
	 * The component is pre-drawn before it is added, so its bound is final when update moves the
	 * cursor.
	 */
	protected void drawComponent(GraphComponent gc, GShape newShape,
			String layerDef, boolean repaint) {
		Graphics g = getGraphics();
		gc.preDraw(g);
		Layer layer = null;
		if (layerDef == null) {
			layer = getLayer(LAYER_COMPONENTS);
		} else {
			layer = getLayerFromDef(layerDef, true);
		}
		add(gc, newShape, layer, true);
		update(gc, gc.getBound());
		if (repaint) {
			repaint();
		}
	}

	/**
	 * With newShape given, only that shape is added to the index for gc; the rest of the index is
	 * left alone.
	 */
	protected void redraw(GraphComponent gc, GShape newShape, boolean repaint) {
		gc.redraw(getGraphics());
		if (newShape != null) {
			indexComponent(gc, newShape);
		}
		if (repaint) {
			repaint();
		}
	}

	// layerDef is a layer name, optionally prefixed with +n_ or -n_ to
	// address the layer n positions in front of or behind the named one
	private Layer getLayerFromDef(String layerDef, boolean createIfNotExists) {
		Layer layer = null;
		int n = 0;
		String lname = null;
		// An unprefixed definition is matched by exact layer name and yields null when none has
		// that name.
		boolean prefixed = layerDef.startsWith("-") || layerDef.startsWith("+");
		boolean behind = false;
		if (prefixed) {
			int underscore = layerDef.indexOf("_");
			// The count sits between the sign and the first underscore, so -1_components gives
			// n=1; a definition without an underscore makes substring throw.
			n = Integer.parseInt(layerDef.substring(1, underscore));
			behind = layerDef.startsWith("-");
			lname = layerDef.substring(underscore + 1);
			Layer existingLayer = getLayer(lname);
			if (existingLayer == null) {
				layer = null;
			} else {
				int lind = layers.indexOf(existingLayer);
				// With the default order, -1_components has lind 3 and gives index 2
				// (user_shapes); +4_components gives 7, past the last index 5.
				int newLind = behind ? (lind - n) : (lind + n);
				int nl = layers.size();
				int gap = 0;
				if (newLind < 0) {
					if (createIfNotExists) {
						// Missing layers are inserted at the front so the requested offset exists;
						// for -5_components (index -2) the layers -1components and -0components
						// are added, and the front one is returned.
						gap = 0 - newLind;
						for (int i = gap - 1; i >= 0; i--) {
							layer = new Layer("-" + i + lname);
							layers.add(0, layer);
						}
					} else {
						layer = null;
					}
				} else if (newLind > nl - 1) {
					if (createIfNotExists) {
						// For +4_components with six layers the gap is 2: +0components and
						// +1components are appended, and the last one is returned.
						gap = newLind - nl + 1;
						for (int i = 0; i < gap; i++) {
							layer = new Layer("+" + i + lname);
							layers.add(layer);
						}
					} else {
						layer = null;
					}
				} else {
					layer = getLayer(newLind);
				}
			}
		} else {
			layer = getLayer(layerDef);
		}
		return layer;
	}

	/**
	 * Only components and edges are indexed; other shapes are ignored.
	 */
	private void indexShape(GShape s) {
		if (s instanceof GraphComponent) {
			indexComponent((GraphComponent) s, null);
		} else if (s instanceof GEdge) {
			indexEdge((GEdge) s);
		}
	}

	private void indexComponent(GraphComponent gc, GShape newShape) {
		// With newShape given, only that shape gets gc added to its list; otherwise every member
		// does. The contains checks keep each list free of duplicates.
		if (newShape != null) {
			// edge: can be looked up from the nodes
			if (!(newShape instanceof GEdge)) {
				Collection ishapes = (Collection) shapeIndex.get(newShape);
				if (ishapes == null) {
					ishapes = new ArrayList();
					shapeIndex.put(newShape, ishapes);
				}
				if (!ishapes.contains(gc)) {
					ishapes.add(gc);
				}
			}
		} else {
			Collection shapes = gc.getShapes();
			if (shapes != null) {
				Iterator it = shapes.iterator();
				while (it.hasNext()) {
					GShape n = (GShape) it.next();
					// edges: ignore for now
					if (!(n instanceof GEdge)) {
						Collection ishapes = (Collection) shapeIndex.get(n);
						if (ishapes == null) {
							ishapes = new ArrayList();
							shapeIndex.put(n, ishapes);
						}
						if (!ishapes.contains(gc)) {
							ishapes.add(gc);
						}
					}
				}
			}
		}
	}

	/**
	 * Both nodes get the edge in their list, so a lookup from either end finds it; the contains
	 * checks keep repeated indexing harmless.
	 */
	private void indexEdge(GEdge e) {
		GNode n1 = (GNode) e.getNode(0);
		GNode n2 = (GNode) e.getNode(1);

		Collection shapes = (Collection) shapeIndex.get(n1);
		if (shapes == null) {
			shapes = new ArrayList();
			shapeIndex.put(n1, shapes);
		}
		if (!shapes.contains(e)) {
			shapes.add(e);
		}

		shapes = (Collection) shapeIndex.get(n2);
		if (shapes == null) {
			shapes = new ArrayList();
			shapeIndex.put(n2, shapes);
		}
		if (!shapes.contains(e)) {
			shapes.add(e);
		}
	}

	/**
	 * Returns the live index list, or null when the shape is not indexed.
	 */
	private Collection getFromIndex(GShape shape) {
		return (Collection) shapeIndex.get(shape);
	}

	/**
	 * Delegates to the component and only repaints on request.
	 */
	protected void drawAlternative(GraphComponent gc, GShape drawer,
			boolean repaint) {
		gc.drawAlternative(drawer);
		if (repaint) {
			repaint();
		}
	}

	// add nodes permanently
	protected void addNodes(GraphComponent gc, GNode[] nodes) {
		// Re-indexing the whole component gives the new nodes index entries that point back to gc.
		gc.addNodes(nodes, getGraphics());
		indexComponent(gc, null);
	}

	/**
	 * Null props fall back to the canvas properties.
	 */
	protected GNode drawNode(GNode n1, Properties props, boolean repaint) {
		if (props != null) {
			n1.setProperties(props);
		} else {
			n1.setProperties(getProperties());
		}
		// addShape is given true, so a repaint is requested whatever the repaint argument says.
		addShape(n1, LAYER_COMPONENTS, true);
		Point p = n1.getPoint();
		Dimension b = n1.getBound();
		update(n1, b);
		if (repaint) {
			repaint();
		}
		return n1;
	}

	/**
	 * Finds an angle not yet used for this shape by adding growing multiples of the step: steps 2,
	 * 3, 4... of incr give 90, 225, 405... for 45. When every candidate is used the step is halved
	 * and the search starts again.
	 */
	private double getFeasibleAngle(double existingAngle, GShape existingShape) {
		double newAngle = 0;
		List used = (List) usedAngles.get(existingShape);
		// The first call for a shape records the given angle itself as used, so it is never
		// returned as new.
		if (used == null) {
			used = new LinkedList();
			usedAngles.put(existingShape, used);
			used.add(new Double(existingAngle));
		}

		double incr = existingAngle;
		// The candidate count falls as the step grows; 45 allows i from 2 to 7, and 90 allows 2 to
		// 3.
		int numIncrements = (int) (360.0 / incr);

		// sign is always 1 here, so candidates only grow positively and can exceed 360.
		double sign = 1.0;
		boolean found = false;
		while (incr > 0) {
			found = false;
			double angle = 0;
			for (int i = 2; i < numIncrements; i++) {
				angle += (sign * incr * i);
				Double d = new Double(angle);
				// List.contains compares Doubles with equals, so only exactly equal values count
				// as used.
				if (!used.contains(d)) {
					newAngle = angle;
					used.add(d);
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
			incr = 0.5 * incr;
			numIncrements = (int) (360.0 / incr);
		}
		// A zero or negative angle skips the loop and is returned unchanged.
		if (!found) {
			newAngle = sign * existingAngle;
		}
		return newAngle;
	}

	/**
	 * Converts in place: with both insets at 50, (120,80) becomes (70,30).
	 */
	public void convertPointFromScreen(Point p) {
		p.setLocation((p.getX() - insetX), (p.getY() - insetY));
	}

	/**
	 * Draws cxtShape without repainting, appends it to the shape's context list, and then repaints
	 * once.
	 */
	protected void drawShapeContext(GShape shape, GraphComponent cxtShape,
			String layerDef) {
		drawComponent(cxtShape, layerDef, false);
		List context = (List) shapeContextMap.get(shape);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(shape, context);
		}
		context.add(cxtShape);
		repaint();
	}

	protected GShape drawShapeContext(GNode node1, Class shapeClass,
			Dimension d, GNode node2, GEdge baseEdge, GNode[] nodesToDraw,
			int[][] edges, Properties props) {
		// Only the exact SemiPolygonComponent class chooses the polygon form; any other class
		// gives the eclipse form.
		if (shapeClass.equals(SemiPolygonComponent.class)) {
			return drawSemiPolygon(baseEdge, node1, node2, nodesToDraw, edges,
					props);
		} else {
			return drawShapeContextEclipse(baseEdge, node1, node2, nodesToDraw,
					edges, d, props);
		}
	}

	/**
	 * Draws an eclipse-shaped component between node1 and node2, optionally chains edges through
	 * it like the semi-polygon variant, and records it as context of baseEdge.
	 */
	protected GShape drawShapeContextEclipse(GEdge baseEdge, GNode node1,
			GNode node2, GNode[] nodesToDraw, int[][] edges, Dimension d,
			Properties props) {
		boolean withEdges = edges == null;
		GraphComponent cxtShape = drawSemiPolygonEclipse(node1, node2,
				nodesToDraw, props, d, false);
		if (edges != null) {
			List edgeObjs = new LinkedList();
			GEdge efirst = new GEdge("e->0", props, node1, nodesToDraw[0]);
			edgeObjs.add(efirst);
			for (int i = 0; i < edges.length; i++) {
				int n1i = edges[i][0];
				int n2i = edges[i][1];
				GNode n1 = nodesToDraw[n1i];
				GNode n2 = nodesToDraw[n2i];
				GEdge e = null;
				// Pairs more than one position apart become arcs and set the shared
				// .Edge.FillColor, which later edges from the same props inherit.
				if (Math.abs(n1i - n2i) > 1) {
					props.setProperty(".Edge.FillColor", props
							.getProperty("Color.Blue1"));
					e = new GEdgeArc("e" + n1i + "->" + n2i, props, n1, n2);
				} else {
					e = new GEdge("e" + n1i + "->" + n2i, props, n1, n2);
				}
				edgeObjs.add(e);
			}

			GEdge elast = new GEdge("e" + (nodesToDraw.length - 1) + "->",
					props, nodesToDraw[nodesToDraw.length - 1], node2);
			edgeObjs.add(elast);

			GEdge[] edgeArr = new GEdge[edgeObjs.size()];
			edgeObjs.toArray(edgeArr);

			cxtShape.setEdgesArray(edgeArr);
		}

		if (baseEdge != null) {
			List context = (List) shapeContextMap.get(baseEdge);
			if (context == null) {
				context = new LinkedList();
				shapeContextMap.put(baseEdge, context);
			}
			context.add(cxtShape);
		}
		repaint();
		return cxtShape;
	}

	/**
	 * Builds a path for the given nodes and records it as context of forShape; it is not added to
	 * any layer here, whereas displayContextShape does put a context shape into the components
	 * layer.
	 */
	protected GShape drawShapeContextPath(GShape forShape, GNode n1, GNode n2,
			GNode[] nodesToDraw, Properties props) {
		double length = 50;
		if (props != null) {
			String lengthStr = props.getProperty("Path.SegmentLength");
			if (lengthStr != null) {
				length = Double.parseDouble(lengthStr);
			}
		}
		Point p = nodesToDraw[0].getPoint();
		if (p == null) {
			// A clone keeps the path start independent of later cursor moves.
			p = (Point) pX.clone();
		}
		PathComponent contextShape = new PathComponent("Path", length, p, null,
				nodesToDraw, props);
		Dimension bound = contextShape.getBound();
		update(contextShape, bound);
		List context = (List) shapeContextMap.get(forShape);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(forShape, context);
		}
		context.add(contextShape);
		repaint();
		return contextShape;
	}

	/**
	 * Builds a context component of the given class with an auto-numbered label, such as Hub7,
	 * pre-draws it, updates the supplied edges and records it under edge.
	 */
	protected GShape drawShapeContext(GEdge edge, GNode n1, GNode n2,
			Class shapeClass, Dimension b, GNode[] nodesToDraw, GEdge[] edges,
			Properties props) {
		if (props == null) {
			props = this.props;
		}
		GraphComponent cxtShape = null;
		long c = GShape.getAutoID();
		if (shapeClass.equals(SemiPolygonComponent.class)) {
			String lbl = "SemiPolygon" + c;
			cxtShape = new SemiPolygonComponent(lbl, n1, n2, b, nodesToDraw,
					edges, props);
		} else if (shapeClass.equals(HubComponent.class)) {
			String lbl = "Hub" + c;
			Point p = n1.getPoint();
			if (p == null) {
				// When n1 has no point the hub uses the cursor object itself, not a copy.
				p = getPoint();
			}
			cxtShape = new HubComponent(lbl, p, b, nodesToDraw, edges, props);
		} else {
			String lbl = "SemiPolygonEclipse" + c;
			cxtShape = new SemiPolygonEclipseComponent(lbl, b, n1, n2,
					nodesToDraw, edges, props);
		}
		Graphics g = getGraphics();
		cxtShape.preDraw(g);
		if (edges != null) {
			for (int i = 0; i < edges.length; i++) {
				// Each supplied edge is updated after preDraw has placed the nodes.
				GEdge e = edges[i];
				e.update();
			}
		}
		if (edge != null) {
			List context = (List) shapeContextMap.get(edge);
			if (context == null) {
				context = new LinkedList();
				shapeContextMap.put(edge, context);
			}
			context.add(cxtShape);
		}
		Dimension bound = cxtShape.getBound();
		update(cxtShape, bound);
		add(cxtShape);
		repaint();
		return cxtShape;
	}

	// path specific
	public GShape drawShapeContext(GNode node, GNode[] allNodes,
			Properties props) {
		// updatePath chooses a new tilt for nodes[0], adds the path and repaints; the result is
		// recorded as context of node.
		GraphComponent cxtShape = (GraphComponent) updatePath(props, allNodes);
		List context = (List) shapeContextMap.get(node);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(node, context);
		}
		context.add(cxtShape);
		return cxtShape;
	}

	/**
	 * Places a hub on the node itself and records it as the node's context.
	 */
	public GShape drawShapeContextHub(GNode node, GNode[] nodesToDraw,
			Properties props) {
		GraphComponent cxtShape = drawHub(node, nodesToDraw, (int[][]) null,
				null, props);
		List context = (List) shapeContextMap.get(node);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(node, context);
		}
		context.add(cxtShape);
		return cxtShape;
	}

	/**
	 * Centres a hub on the edge and records it as the edge's context.
	 */
	public GShape drawShapeContextHub(GEdge edge, GNode[] nodesToDraw,
			Properties props) {
		GraphComponent cxtShape = drawHub(edge, nodesToDraw, (int[][]) null,
				null, props);
		List context = (List) shapeContextMap.get(edge);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(edge, context);
		}
		context.add(cxtShape);
		return cxtShape;
	}

	/**
	 * Records addShape as context without drawing it or adding it to a layer.
	 */
	protected void addToShapeContext(GShape shape, GShape addShape) {
		List context = (List) shapeContextMap.get(shape);
		if (context == null) {
			context = new LinkedList();
			shapeContextMap.put(shape, context);
		}
		context.add(addShape);
	}

	/**
	 * Trims the context list so that at most maxShapes-1 entries remain, making room for one more.
	 * The oldest entries go first, and maxShapes of 0 or less removes them all.
	 */
	protected Collection removeShapeContext(GShape shape, int maxShapes,
			boolean repaint) {
		List context = (List) shapeContextMap.get(shape);
		int shapeIndex = 0;

		Collection removed = new ArrayList();
		if (context != null) {
			int numShapes = context.size();
			// For example, 5 entries with maxShapes 3 gives toRemove 3, leaving 2; 2 entries with
			// maxShapes 3 removes nothing.
			if (numShapes > maxShapes - 1) {
				int toRemove = context.size();
				if (maxShapes > 0) {
					toRemove = numShapes - maxShapes + 1;
				}
				Iterator lit = layers.iterator();
				while (lit.hasNext()) {
					Layer layer = (Layer) lit.next();
					// Each layer is scanned over the leading window; a removal shifts the list
					// left, so i steps back and the window shrinks. Entries found in no layer stay
					// in the list.
					for (int i = 0; i < toRemove; i++) {
						GShape cxt = (GShape) context.get(i);
						if (layer.contains(cxt)) {
							remove(cxt, layer, true);
							removed.add(cxt);
							context.remove(i);
							i--;
							toRemove--;
						}
					}
					if (context.isEmpty()) {
						break;
					}
				}
				// The map entry goes only when every context has been removed.
				if (context.isEmpty()) {
					shapeContextMap.remove(shape);
				}
			}
		}
		if (!removed.isEmpty() && repaint)
			repaint();
		return (removed.isEmpty() ? null : removed);
	}

	/**
	 * Removes every context shape with this label from the layer that holds it, updating the
	 * index; entries found in no layer stay in the list.
	 */
	protected void removeContextShape(GShape shape, String label) {
		List context = (List) shapeContextMap.get(shape);
		boolean found = false;
		if (context != null) {
			Iterator li = layers.iterator();
			while (li.hasNext()) {
				Layer l = (Layer) li.next();
				for (int i = 0; i < context.size(); i++) {
					GShape cxt = (GShape) context.get(i);
					String lbl = cxt.getLabel();
					if (lbl != null && lbl.equals(label) && l.contains(cxt)) {
						remove(cxt, l, true);
						// Stepping i back after removal keeps the next entry, which has shifted
						// into this slot, from being skipped.
						context.remove(cxt);
						found = true;
						i--;
					}
				}
				if (context.size() == 0) {
					shapeContextMap.remove(shape);
					break;
				}
			}
			if (found) {
				repaint();
			}
		}
	}

	/**
	 * Removes the first context shape whose ID equals shapeID. IDs must be Strings, since each is
	 * cast, and the search ends at the first match even when that shape is in no layer.
	 */
	protected GShape removeContextShape(GShape shape, Object shapeID) {
		List context = (List) shapeContextMap.get(shape);
		boolean found = false;
		GShape removed = null;
		if (context != null) {
			outer: for (int i = 0; i < context.size(); i++) {
				GShape cxt = (GShape) context.get(i);
				String id = (String) cxt.getID();
				if (id.equals(shapeID)) {
					Iterator li = layers.iterator();
					while (li.hasNext()) {
						Layer l = (Layer) li.next();
						if (l.contains(cxt)) {
							remove(cxt, l, true);
							context.remove(cxt);
							removed = cxt;
							found = true;
							break outer;
						}
					}
					break;
				}
			}
			if (context.isEmpty()) {
				shapeContextMap.remove(shape);
			}
			if (found) {
				repaint();
			}
			return removed;
		}
		return removed;
	}

	/**
	 * Returns 0 when the shape has no context.
	 */
	protected int getNumContextShapes(GShape shape) {
		List context = (List) shapeContextMap.get(shape);
		int num = 0;
		if (context != null) {
			return context.size();
		}
		return num;
	}

	/**
	 * Returns the list stored in the map, or null, so changes to it change the recorded context.
	 */
	protected Collection getContextShapes(GShape shape) {
		List context = (List) shapeContextMap.get(shape);
		return context;
	}

	/**
	 * Matches the exact class only, not subclasses, and returns null rather than an empty
	 * collection.
	 */
	protected Collection getContextShapes(GShape shape, Class shapeCls) {
		List context = (List) shapeContextMap.get(shape);
		Collection shapes = new ArrayList();
		if (context != null) {
			Iterator it = context.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				if (s.getClass().equals(shapeCls)) {
					shapes.add(s);
				}
			}
		}
		if (!shapes.isEmpty()) {
			return shapes;
		}
		return null;
	}

	/**
	 * Flips each context shape's visibility and spreads it to related nodes and edges, leaving the
	 * base shape itself unchanged; returns false when the shape has no context.
	 */
	protected boolean toggleShapeContext(GShape shape) {
		Collection context = (Collection) shapeContextMap.get(shape);
		if (context != null) {
			Iterator cit = context.iterator();
			while (cit.hasNext()) {
				GShape cxtShape = (GShape) cit.next();
				boolean visible = !cxtShape.getIsVisible();
				toggleShape(shape, cxtShape, visible);
				cxtShape.setIsVisible(visible);
			}
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * Highlight properties come from the shape's HighlightedColor and HighlightedStrokeWidth; the
	 * colour is used for both fill and foreground.
	 */
	protected GShape drawHighlightedShape(GShape forShape, String label,
			boolean repaint) {
		Properties shapeProps = forShape.getProperties();
		String hcolor = shapeProps.getProperty("HighlightedColor");
		String hw = shapeProps.getProperty("HighlightedStrokeWidth");
		Properties props = new Properties();
		if (label != null) {
			props.setProperty("Label", label);
		}
		if (hcolor != null) {
			props.setProperty("FillColor", hcolor);
			props.setProperty("ForeColor", hcolor);
		}
		if (hw != null) {
			props.setProperty("StrokeWidth", hw);
		}
		return drawHighlightedShape(forShape, label, props, repaint);
	}

	/**
	 * cStr replaces the shape's highlight colour, but only when the shape defines
	 * HighlightedColor; otherwise no colour is set at all.
	 */
	protected GShape drawHighlightedShape(GShape forShape, String label,
			String cStr, boolean repaint) {
		Properties shapeProps = forShape.getProperties();
		String hcolor = shapeProps.getProperty("HighlightedColor");
		String hw = shapeProps.getProperty("HighlightedStrokeWidth");
		Properties props = new Properties();
		if (label != null) {
			props.setProperty("Label", label);
		}
		if (hcolor != null) {
			props.setProperty("FillColor", cStr);
			props.setProperty("ForeColor", cStr);
		}
		if (hw != null) {
			props.setProperty("StrokeWidth", hw);
		}
		return drawHighlightedShape(forShape, label, props, repaint);
	}

	/**
	 * The shape is marked highlighted and registered with the handler even when drawHighlighted
	 * returns null, but a repaint follows only when a highlight shape was made.
	 */
	protected GShape drawHighlightedShape(GShape forShape, String label,
			Properties props, boolean repaint) {
		GShape hshape = null;
		if (forShape != null) {
			Graphics g = getGraphics();
			hshape = forShape.drawHighlighted(g, props);

			forShape.setIsHighlighted(true);
			getHandler().addMouseOverShape(forShape);

			if (hshape != null && repaint) {
				repaint();
			}
		}
		return hshape;
	}

	/**
	 * Elements that are not shapes are skipped.
	 */
	protected void toggleOnClick(Collection shapes, boolean state,
			boolean repaint) {
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof GShape) {
				GShape s = (GShape) obj;
				s.setIsOnClick(state);
			}
		}
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Sets the on-click state of one shape and repaints only when asked to.
	 */
	protected void toggleOnClick(GShape shape, boolean state, boolean repaint) {
		shape.setIsOnClick(state);
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Every element is cast to GShape, so a non-shape element throws ClassCastException.
	 */
	protected void toggleHighlighted(Collection shapes, boolean state,
			boolean repaint) {
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			GShape s = (GShape) it.next();
			s.setIsHighlighted(state);
		}
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Inverts the shape's current highlight state.
	 */
	protected void toggleHighlighted(GShape shape, boolean repaint) {
		boolean state = !shape.isHighlighted();
		shape.setIsHighlighted(state);
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Same as the two-argument form with repaint on.
	 */
	protected synchronized GShape drawCtrlShape(GShape forShape) {
		return drawCtrlShape(forShape, true);
	}

	/**
	 * A control is drawn only when the shape's DrawControl property is "true" (a missing value
	 * parses as false); the shape is marked on-click and registered as active in either case.
	 */
	protected synchronized GShape drawCtrlShape(GShape forShape,
			boolean repaint) {
		GShape hshape = null;
		boolean dc = Boolean
				.parseBoolean((String) forShape.getProperty("DrawControl"));
		if (dc) {
			Properties shapeProps = forShape.getProperties();
			String hcolor = shapeProps.getProperty("HighlightedColor");
			String hw = shapeProps.getProperty("HighlightedStrokeWidth");
			Properties props = new Properties();
			if (hcolor != null) {
				props.setProperty("FillColor", hcolor);
				props.setProperty("ForeColor", hcolor);
			}
			if (hw != null) {
				props.setProperty("StrokeWidth", hw);
			}
			Graphics g = getGraphics();
			hshape = forShape.drawControl(g, props);
		}
		forShape.setIsOnClick(true);
		getHandler().addActiveShape(forShape);
		if (hshape != null && repaint) {
			repaint();
		}
		return hshape;
	}

	/**
	 * A fixed 30 by 30 circle in the top layer, neither indexed nor queued in new_components.
	 */
	public GShape drawCircle(Point atPoint) {
		GCircle c = new GCircle(atPoint, new Dimension(30, 30), props);
		getLayer(LAYER_TOP).add(c);
		repaint();
		return c;
	}

	/**
	 * layerName must name an existing layer; otherwise getLayer returns null and add throws.
	 */
	public GShape drawCircle(Point atPoint, double dimension, String layerName) {
		GCircle c = new GCircle(atPoint, new Dimension((int) dimension,
				(int) dimension), props);
		getLayer(layerName).add(c);
		repaint();
		return c;
	}

	/**
	 * As with drawCircle, layerName must name an existing layer; the arc is not indexed.
	 */
	public GShape drawArc(Point atPoint, double dimension, double startArc,
			double coverAngle, String layerName) {
		GArc c = new GArc(atPoint, new Dimension((int) dimension,
				(int) dimension), startArc, coverAngle, props);
		getLayer(layerName).add(c);
		repaint();
		return c;
	}

	/**
	 * Reuses the single tooltip box, so a new note replaces the previous one; it only shows when
	 * DisplayToolTip is true.
	 */
	protected void drawNote(Point p, Object noteObj, boolean repaint) {
		toolTipText.setLabel(noteObj.toString());
		toolTipText.setTLPoint(p);
		toolTipText.setIsChanged(true);
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	private Layer getLayer(int layerIndex) {
		return (Layer) layers.get(layerIndex);
	}

	/**
	 * Returns the first layer with this exact name, or null.
	 */
	private Layer getLayer(String name) {
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			if (l.getName().equals(name)) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Returns the cursor object itself, so moving the returned point moves the layout cursor.
	 */
	public Point getPoint() {
		return pX;
	}

	/**
	 * srcShape is the node left alone while a component's nodes are toggled, so the base of a
	 * context keeps its state.
	 */
	protected void toggleShape(GShape srcShape, GShape shape, boolean visible) {
		if (shape instanceof GNode) {
			toggleNode((GNode) shape, null, visible);
		} else if (shape instanceof GEdge) {
			GEdge e = (GEdge) shape;
			e.setIsVisible(visible);
		} else if (shape instanceof GraphComponent) { /*
														 * find all shapes
														 * whose index contains
														 * this shape
														 */
			GNode[] nodes = ((GraphComponent) shape).getNodesArray();
			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					GNode n = nodes[i];
					if (srcShape == null || !n.equals(srcShape)) {
						toggleNode(n, shape, visible);
					}
				}
			}
		}
	}

	/**
	 * Related edges are toggled directly; for a related component only its edges touching n
	 * change, and refShape is skipped.
	 */
	private void toggleNode(GNode n, GShape refShape, boolean visible) {
		Collection related = (Collection) shapeIndex.get(n);
		if (related != null) {
			Iterator it = related.iterator();
			while (it.hasNext()) {
				GShape gs = (GShape) it.next();
				if (refShape != null && gs.equals(refShape)) {
					continue;
				}
				if (gs instanceof GEdge) {
					gs.setIsVisible(visible);
				} else if (gs instanceof GraphComponent) {
					toggleEdgeShapes(n, (GraphComponent) gs, visible);
				}
			}
		}
		n.setIsVisible(visible);
	}

	/**
	 * The component must have a non-null edge array.
	 */
	private void toggleEdgeShapes(GNode node, GraphComponent gc, boolean visible) {
		GEdge[] edges = gc.getEdgesArray();
		for (int i = 0; i < edges.length; i++) {
			GEdge e = edges[i];
			if (e.contains(node)) {
				e.setIsVisible(visible);
			}
		}
	}

	/**
	 * For a node, shapes connected through the index are made visible; for a component, every
	 * shape indexed under its nodes except the component itself, and the nodes, are made visible.
	 */
	protected void unhideShape(GShape shape) {
		shape.setIsVisible(true);
		if (shape instanceof GNode) {
			GNode node = (GNode) shape;
			Collection cshapes = searchConnectedShapes(node);
			if (cshapes != null) {
				Iterator it = cshapes.iterator();
				while (it.hasNext()) {
					GShape gs = (GShape) it.next();
					if (!gs.getIsVisible()) {
						gs.setIsVisible(true);
					}
				}
			}
		} else if (shape instanceof GraphComponent) {
			GNode[] nodes = ((GraphComponent) shape).getNodesArray();
			for (int i = 0; i < nodes.length; i++) {
				GNode n = nodes[i];
				Collection related = (Collection) shapeIndex.get(n);
				if (related != null) {
					Iterator it = related.iterator();
					while (it.hasNext()) {
						GShape gs = (GShape) it.next();
						if (!gs.equals(shape)) {
							if (!gs.getIsVisible()) {
								gs.setIsVisible(true);
							}
						}
					}
				}
				if (!n.getIsVisible()) {
					n.setIsVisible(true);
				}
			}
		}
	}

	/**
	 * Marks dependent shapes changed before the move so the next paint redraws them; the returned
	 * point is a copy taken before the move.
	 */
	protected Point moveShape(Point toPoint, GShape shape) {
		Point oldPoint = (Point) shape.getPoint().clone();
		updateShape(shape);
		shape.setTLPoint(toPoint);
		shape.setIsChanged(true);
		update(shape, shape.getBound());
		repaint();
		return oldPoint;
	}

	/**
	 * Offsets are truncated toward zero: (10,10) moved by (2.7,-1.5) lands at (12,8).
	 */
	protected Point moveShape(double dX, double dY, GShape shape) {
		Point oldPoint = shape.getPoint();
		Point np = new Point((int) (oldPoint.getX() + dX), (int) (oldPoint
				.getY() + dY));
		return moveShape(np, shape);
	}

	/**
	 * Marks as changed every shape that contains this one, their context shapes and this shape's
	 * own context shapes, but not the shape itself.
	 */
	protected void updateShape(GShape shape) {
		Collection cshapes = (Collection) shapeIndex.get(shape);
		if (cshapes != null) {
			Iterator it = cshapes.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				Collection cxtShapes = (Collection) shapeContextMap.get(s);
				if (cxtShapes != null) {
					Iterator cit = cxtShapes.iterator();
					while (cit.hasNext()) {
						GShape cxts = (GShape) cit.next();
						cxts.setIsChanged(true);
					}
				}
				s.setIsChanged(true);
			}
		}
		Collection cxtShapes = (Collection) shapeContextMap.get(shape);
		if (cxtShapes != null) {
			Iterator it = cxtShapes.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				s.setIsChanged(true);
			}
		}
	}

	/**
	 * Marks the first component in the components layer that contains the shape; every element
	 * there is cast to GraphComponent.
	 */
	private void updateComponent(GShape shape) {
		Layer components = getLayer(LAYER_COMPONENTS);
		for (int i = 0; i < components.size(); i++) {
			GraphComponent gc = (GraphComponent) components.get(i);
			if (gc.contains(shape)) {
				gc.setIsChanged(true);
				break;
			}
		}
	}

	/**
	 * Defers clearing the screen to the next repaint.
	 */
	public synchronized void clearShape(GShape s) {
		clearShape(s, false);
	}

	/**
	 * Removes the shape from the first layer that holds it, updating the index; with immediately
	 * set it clears its area on screen instead of repainting.
	 */
	public synchronized void clearShape(GShape s, boolean immediately) {
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			if (l.contains(s)) {
				remove(s, l, true);
				break;
			}
		}
		if (immediately) {
			s.clear(getGraphics());
		} else {
			repaint();
		}
	}

	/**
	 * Tries the components layer first and then the others; it returns every shape removed or
	 * altered on the way, or null.
	 */
	protected Collection removeShape(GShape shape, boolean repaint) {
		Layer components = getLayer(LAYER_COMPONENTS);
		Collection affectedShapes = new LinkedList();
		boolean succeeded = removeShape(shape, components, affectedShapes);
		// A layer counts as a success only when the shape was found inside a component there, so a
		// shape held directly is removed but the search carries on.
		if (!succeeded) { // try other layers
			Iterator lit = layers.iterator();
			while (lit.hasNext()) {
				Layer l = (Layer) lit.next();
				if (!l.equals(components)) {
					succeeded = removeShape(shape, l, affectedShapes);
					if (succeeded) {
						break;
					}
				}
			}
		}
		if (repaint) {
			repaint();
		}
		return (affectedShapes.size() > 0 ? affectedShapes : null);
	}

	/**
	 * A direct match removes the shape and its dependents and ends the scan; components holding
	 * the shape are removed whole when grouped, and otherwise just lose it.
	 */
	protected boolean removeShape(GShape shape, Layer layer,
			Collection affectedShapes) {
		boolean isInCom = false;
		Collection col = null;

		int i = 0;
		while (i < layer.size()) {
			GShape s = (GShape) layer.get(i);
			if (s.equals(shape)) {
				col = removeDependentShapes(s);
				if (col != null) {
					affectedShapes.addAll(col);
				}
				layer.remove(s);
				break;
			} else {
				if (s instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) s;
					if (gc.contains(shape)) {
						if (!isInCom) {
							isInCom = true;
						}
						// remove gc only
						if (gc.getIsGrouped()) {
							layer.remove(gc);
							affectedShapes.add(gc);
							// Stepping back after removal keeps the element that shifted into this
							// slot from being skipped.
							i--;
						} else {
							// remove shape from gc
							col = gc.removeShape(shape);
							if (col != null) {
								affectedShapes.addAll(col);
							}
						}
					}
				}
			}
			i++;
		}
		if (isInCom) {
			col = removeDependentShapes(shape);
			if (col != null) {
				affectedShapes.addAll(col);
			}
		}
		return isInCom;
	}

	/**
	 * For a node, grouped components holding it are removed whole, other components lose it, and
	 * standalone edges touching it are removed, across all layers. For a component, each of its
	 * nodes is processed the same way.
	 */
	private Collection removeDependentShapes(GShape s) {
		Collection affectedShapes = new LinkedList();
		Collection ashapes = null;
		if (s instanceof GNode) { // find edges, graph components that reference
			// it
			List layer = null;
			for (int li = 0; li < layers.size(); li++) {
				layer = (List) layers.get(li);
				for (int i = 0; i < layer.size(); i++) {
					GShape ns = (GShape) layer.get(i);
					if (ns instanceof GraphComponent) {
						GraphComponent gc = (GraphComponent) ns;
						if (gc.contains(s)) {
							if (gc.getIsGrouped()) {
								layer.remove(gc);
								affectedShapes.add(gc);
								i--;
							} else {
								ashapes = gc.removeShape(s);
								if (ashapes != null) {
									affectedShapes.addAll(ashapes);
								}
							}
						}
					} else if (ns instanceof GEdge) {
						GEdge e = (GEdge) ns;
						if (e.contains((GNode) s)) {
							layer.remove(e);
							affectedShapes.add(e);
							i--;
						}
					}
				}
			}
		} else if (s instanceof GraphComponent) { // find components, edge
			// referencing nodes in it
			GraphComponent gc = (GraphComponent) s;
			Collection nodes = gc.getNodes();
			GNode gn = null;
			Iterator it = nodes.iterator();
			while (it.hasNext()) {
				gn = (GNode) it.next();
				ashapes = removeDependentShapes(gn);
				if (ashapes != null) {
					affectedShapes.addAll(ashapes);
				}
			}
		}
		return (affectedShapes.size() > 0 ? affectedShapes : null);
	}

	protected void resetGraph(boolean repaint) {
		// remove all context shapes not marked as non-volatile
		Iterator sit = shapeContextMap.values().iterator();
		while (sit.hasNext()) {
			Collection cxts = (Collection) sit.next();
			// Shapes to remove are collected first and removed from the list after iteration,
			// since removing during iteration would throw ConcurrentModificationException.
			Stack tmp = new Stack();
			Iterator ssit = cxts.iterator();
			while (ssit.hasNext()) {
				GShape cxt = (GShape) ssit.next();
				// Only a volatile property of exactly "false" keeps a context shape.
				String vs = (String) cxt.getProperty("volatile");
				if (vs != null && vs.equals("false")) {
					continue;
				}
				tmp.push(cxt);
				Iterator lit = layers.iterator();
				while (lit.hasNext()) {
					Layer layer = (Layer) lit.next();
					if (layer.contains(cxt)) {
						remove(cxt, layer, true);
					}
				}
			}
			if (!tmp.isEmpty()) {
				cxts.removeAll(tmp);
				tmp.clear();
			}
		}
		// Lists emptied here stay in the map as empty entries; shapes that are not context shapes
		// are untouched.
		transformation.clear();
		selectedShapes.clear();
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Finds the shape's far corner relative to topLeft and grows the canvas when that corner lies
	 * outside it, adding the inset as margin. The size never shrinks.
	 */
	private void updateSize(Graphics g, Point topLeft, GShape gc) {
		Point newLeft = gc.getPoint();
		Dimension bound = gc.getBound();
		if (newLeft != null && bound != null) {
			double w = bound.getWidth();
			double h = bound.getHeight();
			int areaID = 0;
			// Quadrant of the shape's top-left point relative to topLeft; with topLeft at (0,0),
			// shapes at non-negative coordinates fall in area 4.
			if (topLeft.getX() <= newLeft.getX()) {
				if (topLeft.getY() > newLeft.getY()) { // top right
					areaID = 1;
				} else { // bottom right
					areaID = 4;
				}
			} else {
				if (topLeft.getY() > newLeft.getY()) { // top left
					areaID = 2;
				} else { // bottom left
					areaID = 3;
				}
			}
			Point nextEndPoint = null;
			switch (areaID) {
			case 1:
				nextEndPoint = new Point((int) (newLeft.getX() + w),
						(int) (newLeft.getY()));
				break;
			case 2:
				nextEndPoint = newLeft;
				break;
			case 3:
				nextEndPoint = new Point((int) (newLeft.getX()),
						(int) (newLeft.getY() + h));
				break;
			case 4:
				nextEndPoint = new Point((int) (newLeft.getX() + w),
						(int) (newLeft.getY() + h));
				break;
			}
			// For example, a 100 by 50 shape at (400,300) on a 450 by 300 canvas has its corner at
			// (500,350), so with insets of 50 the canvas becomes 550 by 400.
			Dimension currentSize = getSize();
			double w0 = currentSize.getWidth();
			double h0 = currentSize.getHeight();
			double X = nextEndPoint.getX();
			double Y = nextEndPoint.getY();
			boolean changed = false;
			if (w0 < X) {
				changed = true;
				w0 = (int) (X + insetX);
			}
			if (h0 < Y) {
				changed = true;
				h0 = (int) (Y + insetY);
			}
			if (changed) {
				currentSize.setSize(w0, h0);
				this.setPreferredSize(currentSize);
				this.setSize(currentSize);
			}
		}
	}

	/**
	 * Returns the most recent hit from getClosestShape, or null when there is none.
	 */
	protected GShape getSelectedShape() {
		if (selectedShapes.size() > 0) {
			return (GShape) selectedShapes.get(selectedShapes.size() - 1);
		}
		return null;
	}

	/**
	 * Collects every shape containing p in paint order; a component is replaced by its members
	 * that contain p and is not tested itself. Returns null when nothing matches.
	 */
	public GShape[] getSelectedShape(Point p) {
		List selected = new LinkedList();
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer layer = (Layer) lit.next();
			for (int ci = 0; ci < layer.size(); ci++) {
				GShape shape = (GShape) layer.get(ci);
				if (shape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) layer.get(ci);
					GShape s = null;
					Collection shapes = gc.getShapes();
					Iterator sit = shapes.iterator();
					while (sit.hasNext()) {
						s = (GShape) sit.next();
						if (s.getPoint() != null && s.contains(p)) {
							selected.add(s);
						}
					}
				} else {
					if (shape.getPoint() != null && shape.contains(p)) {
						selected.add(shape);
					}
				}
			}
		}
		return (selected.size() > 0 ? (GShape[]) selected
				.toArray(new GShape[selected.size()]) : null);
	}

	/**
	 * Returns the first context shape whose label equals this one; context labels must be
	 * non-null.
	 */
	protected GShape getShapeContext(GShape shape, String label) {
		Collection cxts = (Collection) shapeContextMap.get(shape);
		if (cxts != null) {
			Iterator it = cxts.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				if (s.getLabel().equals(label)) {
					return s;
				}
			}
		}
		return null;
	}

	// semi-hiding
	protected void showShape(GShape shape, boolean repaint) {
		// Makes the shape visible and repaints only when it was hidden and repaint is requested.
		if (!shape.getIsVisible()) {
			shape.setIsVisible(true);
			if (repaint)
				repaint();
		}
	}

	/**
	 * Adds the shape to the components layer if absent, without indexing it or queuing it in
	 * new_components.
	 */
	protected void displayContextShape(GShape s) {
		Layer l = getLayer(LAYER_COMPONENTS);
		if (!l.contains(s)) {
			l.add(s);
			repaint();
		}
	}

	/**
	 * Matched by exact class through Class.equals, so edges are skipped unless active.
	 */
	private static final Vector excludeShapeClasses = new Vector();
	static {
		Collections.addAll(excludeShapeClasses, new Class[] { GEdge.class });
	}

	/**
	 * Finds the selectable visible shape containing p whose centre is closest, measured by the
	 * product of the x and y offsets. Components are searched inside, and the best gaps are shared
	 * through one-element arrays.
	 */
	protected GShape getClosestShape(Point p, Collection toShapes) {
		Collection shapes = new LinkedList();
		GShape closest = null;
		double[] gapX = { 0d };
		double[] gapY = { 0d };
		double dX = 0;
		double dY = 0;

		Iterator lit = layers.iterator();
		boolean stop = false;
		while (lit.hasNext() && !stop) {
			Layer l = (Layer) lit.next();
			if (!l.isSelectable()) {
				continue;
			}
			for (int ci = 0; ci < l.size() && !stop; ci++) {
				GShape shape = (GShape) l.get(ci);
				if ((excludeShapeClasses.contains(shape.getClass()) && !shape
						.isActive())
						|| !shape.getIsVisible()
						|| !(shape instanceof GraphComponent || shape
								.isSelectable())) {
					continue;
				}

				if (shape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) shape;
					GShape closestInner = getClosestShape(gc, p, gapX, gapY,
							toShapes);
					// A hit inside a component replaces the current best, since the inner search
					// already compared against the shared gaps.
					if (closestInner != null) {
						closest = closestInner;
					}
				} else {
					if (shape.getPoint() == null || !shape.contains(p)) {
						continue;
					}
					Point cp = shape.getCenter();
					dX = Math.abs(cp.getX() - p.getX());
					dY = Math.abs(cp.getY() - p.getY());
					if (closest == null) {
						closest = shape;
						gapX[0] = dX;
						gapY[0] = dY;
					} else {
						// For p at (100,100), a centre at (104,110) scores 40 and one at (110,103)
						// scores 30, so the second wins; a centre aligned on one axis scores 0.
						if (dX * dY < gapX[0] * gapY[0]) { // products of gaps
							closest = shape;
							gapX[0] = dX;
							gapY[0] = dY;
						}
					}
				}
			}
		}
		if (closest != null) {
			// getSelectedShape reads the last entry, so a shape hovered again moves to the end.
			selectedShapes.remove(closest);
			selectedShapes.add(closest);
		} else {
			selectedShapes.clear();
		}
		return closest;
	}

	// closest shape within a graph component, recursing into nested
	// components
	private GShape getClosestShape(GraphComponent gc, Point p,
			double[] gapX, double[] gapY, Collection toShapes) {
		// A grouped component is a single candidate scored by its centre; otherwise each member is
		// scored, and nested components are searched in turn.
		GShape closest = null;
		double gx = gapX[0];
		double gy = gapY[0];
		double dx = 0;
		double dy = 0;
		// Zero gaps on both axes are taken to mean there is no earlier candidate, so the first hit
		// is accepted without comparison.
		boolean nopriorshape = (gx == 0 && gy == 0);
		if (gc.getIsGrouped()) {
			if (gc.contains(p)) {
				Point cp = gc.getCenter();
				dx = Math.abs(cp.getX() - p.getX());
				dy = Math.abs(cp.getY() - p.getY());
				if (closest == null) {
					if (nopriorshape || dx * dy < gx * gy) { // products of gaps
						closest = gc;
						gx = dx;
						gy = dy;
					}
				} else {
					if (dx * dy < gx * gy) {
						closest = gc;
						gx = dx;
						gy = dy;
					}
				}
			}
		} else {
			Collection shapes = gc.getShapes();
			if (shapes != null) {
				Iterator sit = shapes.iterator();
				while (sit.hasNext()) {
					GShape s = (GShape) sit.next();
					// filter by shape class
					if ((excludeShapeClasses.contains(s.getClass()) && !s
							.isActive())
							|| !s.getIsVisible()
							|| !(s instanceof GraphComponent || s
									.isSelectable())) {
						continue;
					}
					if (!(s instanceof GraphComponent)) {
						if (s.getPoint() == null || !s.contains(p)) {
							continue;
						}
						Point cp = s.getCenter();
						dx = Math.abs(cp.getX() - p.getX());
						dy = Math.abs(cp.getY() - p.getY());
						if (closest == null) {
							if (nopriorshape || dx * dy < gx * gy) { // products of gaps
								closest = s;
								gx = dx;
								gy = dy;
							}
						} else {
							if (dx * dy < gx * gy) {
								closest = s;
								gx = dx;
								gy = dy;
							}
						}
					} else {
						GraphComponent c = (GraphComponent) s;
						GShape closestInner = getClosestShape(c, p, gapX, gapY,
								toShapes);
						if (closestInner != null) {
							closest = closestInner;
						}
					}
				}
			}
		}
		// The shared gaps change only when this component gave a better hit.
		if (closest != null) {
			gapX[0] = gx;
			gapY[0] = gy;
		}
		return closest;
	}

	/**
	 * Standalone nodes in the components layer come first and return {node, null}; otherwise the
	 * first node inside a component returns {node, component}. Nodes must carry non-null data.
	 */
	protected GShape[] searchNode(Object data) {
		GShape[] user = searchUserNode(data);
		if (user == null) {
			Layer components = getLayer(LAYER_COMPONENTS);
			for (int ci = 0; ci < components.size(); ci++) {
				if (!(components.get(ci) instanceof GraphComponent)) {
					continue;
				}
				GraphComponent gc = (GraphComponent) components.get(ci);
				Collection shapes = gc.getShapes();
				Iterator sit = shapes.iterator();
				while (sit.hasNext()) {
					GShape s = (GShape) sit.next();
					if (s instanceof GNode) {
						Object d = s.getData();
						if (d.equals(data)) {
							return (new GShape[] { s, gc });
						}
					}
				}
			}
			return null;
		}
		return user;
	}

	/**
	 * Searches only the components layer, and only for nodes held directly there.
	 */
	private GShape[] searchUserNode(Object data) {
		Layer shapes = getLayer(LAYER_COMPONENTS);
		for (int i = 0; i < shapes.size(); i++) {
			GShape s = (GShape) shapes.get(i);
			if (s instanceof GNode) {
				Object d = s.getData();
				if (d.equals(data)) {
					return (new GShape[] { s, null });
				}
			}
		}
		return null;
	}

	/**
	 * Returns the members whose label equals label, or null; every member must have a non-null
	 * label.
	 */
	protected Collection searchShapeByLabel(GraphComponent gc, Object label) {
		Collection foundShapes = new LinkedList();
		GShape s = null;
		Collection shapes = gc.getShapes();
		Iterator sit = shapes.iterator();
		while (sit.hasNext()) {
			s = (GShape) sit.next();
			if (s.getLabel().equals(label)) {
				foundShapes.add(s);
			}
		}
		return (foundShapes.size() > 0 ? foundShapes : null);
	}

	/**
	 * The layer is resolved without creating one; when a component's own label matches, its
	 * members are not searched.
	 */
	protected Collection searchShapeByLabel(String label, String layerDef) {
		Collection foundShapes = new LinkedList();
		Layer layer = null;
		if (layerDef == null) {
			layer = getLayer(LAYER_COMPONENTS);
		} else {
			layer = getLayerFromDef(layerDef, false);
		}
		if (layer != null) {
			Collection shapes = null;
			Iterator it = layer.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				if (s.getLabel().equals(label)) {
					foundShapes.add(s);
				} else if (s instanceof GraphComponent) {
					shapes = ((GraphComponent) s).getShapes();
					if (shapes != null) {
						Iterator sit = shapes.iterator();
						while (sit.hasNext()) {
							GShape shape = (GShape) sit.next();
							if (shape.getLabel().equals(label)) {
								foundShapes.add(shape);
							}
						}
					}
				}
			}
		}
		return (foundShapes.size() > 0 ? foundShapes : null);
	}

	/**
	 * Searches user_shapes first, then components, including component members, so results come in
	 * that order.
	 */
	protected Collection searchShapeByLabel(Object label) {
		Collection foundShapes = new LinkedList();
		Layer ushapes = getLayer(LAYER_SHAPES);
		for (int i = 0; i < ushapes.size(); i++) {
			GShape s = (GShape) ushapes.get(i);
			if (s.getLabel().equals(label)) {
				foundShapes.add(s);
			}
		}

		Layer components = getLayer(LAYER_COMPONENTS);
		for (int ci = 0; ci < components.size(); ci++) {
			GShape c = (GShape) components.get(ci);
			if (c.getLabel().equals(label)) {
				foundShapes.add(c);
			} else if (c instanceof GraphComponent) {
				GraphComponent gc = (GraphComponent) c;
				GShape s = null;
				Collection shapes = gc.getShapes();
				Iterator sit = shapes.iterator();
				while (sit.hasNext()) {
					s = (GShape) sit.next();
					if (s.getLabel().equals(label)) {
						foundShapes.add(s);
					}
				}
			}
		}
		return (foundShapes.size() > 0 ? foundShapes : null);
	}

	/**
	 * Starting from the index: edges listed for s are returned directly; for listed components,
	 * their edges touching s (when s is a node) or their nested components containing s are
	 * returned. Returns null when nothing is found.
	 */
	protected Collection searchConnectedShapes(GShape s) {
		Layer components = getLayer(LAYER_COMPONENTS);
		Collection connected = new LinkedList();
		Collection shapes = (Collection) shapeIndex.get(s);
		if (shapes == null) {
			return null;
		}
		GShape gs = null;
		Collection gshapes = null;
		GShape stmp = null;
		Iterator uit = shapes.iterator();
		while (uit.hasNext()) {
			gs = (GShape) uit.next();
			if (gs instanceof GEdge) {
				connected.add(gs);
			} else if (gs instanceof GraphComponent) {
				gshapes = ((GraphComponent) gs).getShapes();
				if (gshapes != null) {
					Iterator it = gshapes.iterator();
					while (it.hasNext()) {
						stmp = (GShape) it.next();
						if (s instanceof GNode && stmp instanceof GEdge) {
							if (((GEdge) stmp).contains((GNode) s)) {
								connected.add(stmp);
							}
						} else {
							if (stmp instanceof GraphComponent
									&& ((GraphComponent) stmp).contains(s)) {
								connected.add(stmp);
							}
						}
					}
				}
			}
		}
		return (connected.size() > 0 ? connected : null);
	}

	/**
	 * Only edge keys are searched, and their contexts are cast to GraphComponent; with several
	 * matches, which base is returned follows HashMap iteration order.
	 */
	protected GShape searchBaseShape(GNode node) {
		Iterator it = shapeContextMap.keySet().iterator();
		while (it.hasNext()) {
			GShape base = (GShape) it.next();
			if (base instanceof GEdge) {
				Collection cxtShapes = (Collection) shapeContextMap.get(base);
				if (cxtShapes != null) {
					Iterator cit = cxtShapes.iterator();
					while (cit.hasNext()) {
						GraphComponent cxt = (GraphComponent) cit.next();
						if (cxt.contains(node)) {
							return base;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks for the edge whose context list holds this exact shape; only edge keys are searched.
	 */
	protected GShape searchBaseShape(GShape cxtShape) {
		Iterator it = shapeContextMap.keySet().iterator();
		while (it.hasNext()) {
			GShape base = (GShape) it.next();
			if (base instanceof GEdge) {
				Collection cxtShapes = (Collection) shapeContextMap.get(base);
				if (cxtShapes != null) {
					if (cxtShapes.contains(cxtShape)) {
						return base;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Exact class match against any listed class; null classes return everything indexed under the
	 * node. Returns null when nothing matches.
	 */
	protected Collection searchContainerShape(GNode node,
			Class[] containerClasses) {
		Collection shapes = (Collection) shapeIndex.get(node);
		Collection result = new ArrayList();
		if (shapes == null) {
			return null;
		}
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			GShape s = (GShape) it.next();
			if (containerClasses != null) {
				for (int i = 0; i < containerClasses.length; i++) {
					Class cls = (Class) containerClasses[i];
					if (s.getClass().equals(cls)) {
						result.add(s);
						break;
					}
				}
			} else {
				result.add(s);
			}
		}
		return (result.isEmpty() ? null : result);
	}

	/**
	 * Single-class variant with the same rules as the array form.
	 */
	protected Collection searchContainerShape(GShape shape,
			Class containerClass) {
		Collection shapes = (Collection) shapeIndex.get(shape);
		Collection result = new ArrayList();
		if (shapes != null) {
			Iterator it = shapes.iterator();
			while (it.hasNext()) {
				GShape s = (GShape) it.next();
				if (containerClass != null) {
					if (s.getClass().equals(containerClass)) {
						result.add(s);
					}
				} else {
					result.add(s);
				}
			}
		}
		return (result.isEmpty() ? null : result);
	}

	/**
	 * Returns the first shape with this ID, searching layers back to front; members of grouped
	 * components are not searched, and every ID must be non-null.
	 */
	protected GShape searchShape(Object shapeID) {
		GShape shape = null;
		Layer l = null;
		GShape aShape = null;
		GShape s = null;
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			l = (Layer) lit.next();
			for (int ci = 0; ci < l.size(); ci++) {
				aShape = (GShape) l.get(ci);
				if (aShape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) aShape;
					if (gc.getIsGrouped()) {
						if (gc.getID().equals(shapeID)) {
							shape = gc;
						}
					} else {
						if (gc.getID().equals(shapeID)) {
							shape = gc;
						} else {
							Collection shapes = gc.getShapes();
							if (shapes != null) {
								Iterator sit = shapes.iterator();
								while (sit.hasNext()) {
									s = (GShape) sit.next();
									if (s.getID().equals(shapeID)) {
										shape = s;
										break;
									}
								}
							}
						}
					}
				} else {
					if (aShape.getID().equals(shapeID)) {
						shape = aShape;
					}
				}
				if (shape != null) {
					break;
				}
			}
			if (shape != null) {
				break;
			}
		}
		return shape;
	}

	/**
	 * Matches edges by their end nodes' data, in either order, across all layers and inside
	 * components.
	 */
	protected Collection searchEdgeShape(Object[] nodeData) {
		Object data1 = nodeData[0];
		Object data2 = nodeData[1];
		List edges = new LinkedList();
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			for (int ci = 0; ci < l.size(); ci++) {
				GShape shape = (GShape) l.get(ci);
				if (shape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) shape;
					Collection shapes = gc.getShapes();
					Iterator it = shapes.iterator();
					while (it.hasNext()) {
						GShape s = (GShape) it.next();
						if (s instanceof GEdge) {
							GEdge e = (GEdge) s;
							GNode n1 = (GNode) e.getNode(0);
							GNode n2 = (GNode) e.getNode(1);
							Object d1 = n1.getData();
							Object d2 = n2.getData();
							if ((d1.equals(data1) && d2.equals(data2))
									|| (d1.equals(data2) && d2.equals(data1))) {
								edges.add(s);
							}
						}
					}
				} else if (shape instanceof GEdge) {
					GEdge e = (GEdge) shape;
					GNode n1 = (GNode) e.getNode(0);
					GNode n2 = (GNode) e.getNode(1);
					Object d1 = n1.getData();
					Object d2 = n2.getData();
					if ((d1.equals(data1) && d2.equals(data2))
							|| (d1.equals(data2) && d2.equals(data1))) {
						edges.add(shape);
					}
				}
			}
		}
		return (!edges.isEmpty() ? edges : null);
	}

	/**
	 * Stops at the first layer that has a match, so edges in later layers are not collected.
	 */
	protected Collection searchEdgeShape(GNode node1, GNode node2) {
		Collection edges = new ArrayList();
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			Collection ecol = searchEdgeShape(l, node1, node2);
			if (ecol != null) {
				edges.addAll(ecol);
				break;
			}
		}
		return (!edges.isEmpty() ? edges : null);
	}

	/**
	 * Matches edges by node equality in either order; node data is read but not compared.
	 */
	protected Collection searchEdgeShape(Layer l, GNode node1, GNode node2) {
		List edges = new LinkedList();

		if (l != null) {
			for (int ci = 0; ci < l.size(); ci++) {
				GShape shape = (GShape) l.get(ci);
				if (shape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) shape;
					Collection shapes = gc.getShapes();
					if (shapes != null) {
						Iterator sit = shapes.iterator();
						while (sit.hasNext()) {
							GShape s = (GShape) sit.next();
							if (s instanceof GEdge) {
								GEdge e = (GEdge) s;
								GNode n1 = (GNode) e.getNode(0);
								GNode n2 = (GNode) e.getNode(1);
								if ((n1.equals(node1) && n2.equals(node2))
										|| (n1.equals(node2) && n2
												.equals(node1))) {
									edges.add(s);
								}
							}
						}
					}
				} else if (shape instanceof GEdge) {
					GEdge e = (GEdge) shape;
					GNode n1 = (GNode) e.getNode(0);
					GNode n2 = (GNode) e.getNode(1);
					Object d1 = n1.getData();
					Object d2 = n2.getData();
					if ((n1.equals(node1) && n2.equals(node2))
							|| (n1.equals(node2) && n2.equals(node1))) {
						edges.add(shape);
					}
				}
			}
		}
		return (!edges.isEmpty() ? edges : null);
	}

	/**
	 * Like the two-node form, but the pair is taken from an array; stops at the first layer with a
	 * match.
	 */
	protected Collection searchEdgeShape(GNode[] nodes) {
		Collection edges = new ArrayList();
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			Collection ecol = searchEdgeShape(l, nodes);
			if (ecol != null) {
				edges.addAll(ecol);
				break;
			}
		}
		return (!edges.isEmpty() ? edges : null);
	}

	/**
	 * Only the first two nodes are used.
	 */
	protected Collection searchEdgeShape(Layer l, GNode[] nodes) {
		GNode node1 = nodes[0];
		GNode node2 = nodes[1];
		return searchEdgeShape(l, node1, node2);
	}

	/**
	 * Returns shapes whose bounds lie fully inside the rectangle spanned by p1 and p2, with
	 * components replaced by their members, or null.
	 */
	protected GShape[] searchShapesInArea(Point p1, Point p2) {
		Collection fshapes = new ArrayList();

		double w = Math.abs(p2.getX() - p1.getX());
		double h = Math.abs(p2.getY() - p1.getY());
		int x = 0;
		int y = 0;
		// For p1 (50,80) and p2 (10,20) the area starts at (10,20) and is 40 wide and 60 high.
		if (p1.getX() < p2.getX()) {
			x = (int) p1.getX();
			y = (int) Math.min(p1.getY(), p2.getY());
		} else {
			x = (int) p2.getX();
			y = (int) Math.min(p1.getY(), p2.getY());
		}
		java.awt.Rectangle area = new java.awt.Rectangle(x, y, (int) w, (int) h);

		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			for (int ci = 0; ci < l.size(); ci++) {
				GShape shape = (GShape) l.get(ci);
				if (shape instanceof GraphComponent) {
					GraphComponent gc = (GraphComponent) shape;
					GShape s = null;
					Collection shapes = gc.getShapes();
					Iterator sit = shapes.iterator();
					while (sit.hasNext()) {
						s = (GShape) sit.next();
						if (area.contains(s.getBounds())) {
							fshapes.add(s);
						}
					}
				} else {
					java.awt.Rectangle b = shape.getBounds();
					if (area.contains(b)) {
						fshapes.add(shape);
					}
				}
			}
		}
		GShape[] result = null;
		if (fshapes.size() > 0) {
			result = new GShape[fshapes.size()];
			fshapes.toArray(result);
		}
		return result;
	}

	/**
	 * The first call creates the label at (20,5) from the origin and sizes it with this
	 * component's Graphics; later calls change the text and set the name from the name field.
	 */
	public void setLabel(String label) {
		if (this.label == null) {
			double x0 = p0.getX() + 20;
			double y0 = p0.getY() + 5;
			Point lp = new Point((int) x0, (int) y0);
			this.label = new TextBox(label, label, lp, null, props);
			this.label.setIsMovable(false);
			Dimension b = this.label.getDefaultBound(getGraphics());
			this.label.setBound(b);
		} else {
			this.label.setLabel(label);
			this.label.setName(name);
		}
	}

	/**
	 * Copies into the existing cursor object so anyone holding getPoint's result sees the change.
	 */
	protected void setPoint(Point p) {
		if (pX == null) {
			pX = p;
		} else {
			pX.setLocation(p);
		}
	}

	/**
	 * Only requests a repaint.
	 */
	protected void update() {
		repaint();
	}

	/**
	 * Moves the layout cursor down by the bound's height: (50,50) with a height of 30 becomes
	 * (50,80). Nothing else is done with s.
	 */
	protected void update(GShape s, Dimension bound) {
		if (bound != null) {
			pX.setLocation(pX.getX(), pX.getY() + bound.height);
		}
	}

	/**
	 * Empties every layer, the selection, both maps and the used angles, and rewinds the cursor;
	 * layers added by getLayerFromDef stay, now empty, and the label and tooltip are kept.
	 */
	public void clear(boolean repaint) {
		Iterator lit = layers.iterator();
		while (lit.hasNext()) {
			Layer l = (Layer) lit.next();
			l.clear();
		}
		selectedShapes.clear();
		shapeIndex.clear();
		shapeContextMap.clear();
		firstTime = true;
		usedAngles.clear();
		pX.setLocation((int) insetX, (int) insetY);
		if (repaint) {
			repaint();
		}
	}

	/**
	 * A null label stops paintComponent from drawing the tooltip.
	 */
	public void clearToolTip(boolean repaint) {
		if (toolTipText != null) {
			toolTipText.setLabel(null);
			if (repaint) {
				repaint();
			}
		}
	}

	/**
	 * Reads a whole GraphUI from the file, clears this one, copies layer contents by name
	 * (appending missing layers at the end), and adopts the maps, props, insets, cursor and
	 * angles. The deserialized instance is returned but not displayed.
	 */
	protected GraphUI load(File f) throws AutoMedException {
		GraphUI ui = null;
		try {
			FileInputStream fin = new FileInputStream(f);
			ObjectInputStream oin = new ObjectInputStream(fin);
			ui = (GraphUI) oin.readObject();
			fin.close();
			oin.close();
		} catch (Exception e) {
			// Any failure, including a file holding something other than a GraphUI, is wrapped in
			// AutoMedException.
			throw new AutoMedException("Failed to load GUI from file", e);
		}
		if (ui != null) {
			clear(true);
			Iterator lit = ui.layers.iterator();
			while (lit.hasNext()) {
				Layer l = (Layer) lit.next();
				Layer nl = getLayer(l.getName());
				if (nl == null) {
					nl = new Layer(l.getName());
					layers.add(nl);
				}
				nl.addAll(l);
			}
			// One stream keeps shared references, so the shapes now in the layers are the same
			// objects as the keys of the adopted maps.
			shapeContextMap = ui.shapeContextMap;
			shapeIndex = ui.shapeIndex;
			transformation = ui.transformation;
			props = ui.props;
			firstTime = true;
			this.gapY = ui.gapY;
			this.insetX = ui.insetX;
			this.insetY = ui.insetY;
			this.pX = ui.pX;
			this.usedAngles = ui.usedAngles;
			repaint();
		}
		return ui;
	}

	/**
	 * Writes the whole component with Java serialization; transient fields are left out.
	 */
	protected void save(File f) throws AutoMedException {
		save(f, true);
	}

	/**
	 * With serialised false nothing is written.
	 */
	private void save(File f, boolean serialised) throws AutoMedException {
		try {
			if (serialised) {
				FileOutputStream fout = new FileOutputStream(f);
				ObjectOutputStream oout = new ObjectOutputStream(fout);
				oout.writeObject(this);
				fout.close();
				oout.close();
			}
		} catch (Exception ex) {
			throw new AutoMedException("Failed to save GUI to file " + f, ex);
		}
	}

	/**
	 * A named list of shapes; equality is by name alone, so indexOf, contains and equals on layers
	 * treat any two layers with the same name as one. Being an inner class, each layer refers to
	 * its GraphUI, which is serialized with it.
	 */
	class Layer extends LinkedList implements Serializable {
		private String name;
		private java.util.Properties props;
		private boolean selectable;
		public final static long serialVersionUID = 389278167000000003L;

		public Layer(String name) {
			// New layers are selectable and share the canvas properties as they are at
			// construction time.
			this(name, true, GraphUI.this.props);
		}

		public Layer(String name, boolean selectable) {
			this(name, selectable, GraphUI.this.props);
		}

		public Layer(String name, boolean selectable,
				java.util.Properties props) {
			this.name = name;
			this.props = props;
			this.selectable = selectable;
		}

		public boolean isSelectable() {
			return selectable;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return getName() + ":\n" + super.toString();
		}

		public boolean equals(Object other) {
			if (other != null && (other instanceof Layer)) {
				return name.equals(((Layer) other).name);
			}
			return false;
		}
	}

	/**
	 * Integer codes grouped as constants; nothing in this class reads them.
	 */
	public static class Transform {
		public static final int CIRCLE = 1;
		public static final int LINE_TO_ARC = 2;
		public static final int CHANGE_COLOR = 100;
	}

	/**
	 * Built once, from the keys present on the first call; later keys are not added. Each object
	 * reports its key and the value captured at build time, and setValue writes the new value back
	 * into the canvas properties as a String.
	 */
	public Collection getPropertyObjects() {
		if (propObjects == null) {
			propObjects = new TreeSet();
			Iterator kit = props.keySet().iterator();
			while (kit.hasNext()) {
				final String pname = (String) kit.next();
				final String val = (String) props.getProperty(pname);
				PropertyObject propObj = new SimplePropertyObject() {
					public String getName() {
						if (name == null) {
							name = pname;
						}
						return name;
					}

					public Object getValue() {
						if (value == null) {
							value = val;
						}
						return value;
					}

					public void setValue(Object newValue) {
						if (isEditable()) {
							value = newValue;
							GraphUI.this.props.setProperty(getName(), (String) value);
						}
					}

					public boolean isEditable() {
						return true;
					}
				};
				propObjects.add(propObj);
			}
		}
		return propObjects;
	}
}
