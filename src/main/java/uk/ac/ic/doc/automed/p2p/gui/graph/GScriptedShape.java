package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.ShapeDescriptor;

/**
 * A picture built from a Script: one shape per ShapeDescriptor, drawn in order. Each descriptor
 * names a shape class with a (String label, Point, Dimension, Properties) constructor and the keys
 * X, Y, BoundW, BoundH (may be negative), UseBound, Label and style keys (FillColor, ForeColor,
 * Filled, ShowLabel, Mutable.Color, ...).
 * <p>
 * Placement: a descriptor is placed at the anchor. An X or Y written with a sign ("-5.0", "+3")
 * is an offset from the anchor, an unsigned one is an absolute coordinate. The anchor starts at
 * the script's origin (the shape's point) and, after a descriptor with UseBound true, moves to
 * the end of that shape: the far corner of a Line, the middle of the right side of any other
 * shape. When the anchoring shape or point moves, the picture moves with it.
 */
public class GScriptedShape extends GraphComponent {
	private static final long serialVersionUID = 389278167000012018L;

	private Script script;
	private List shapes = new ArrayList();
	private Point lastBase;

	public GScriptedShape(String name, GShape atShape, Script script, Properties props) {
		// script must not be null; the bound is taken from it before anything else.
		super(name, atShape, script.getBound(), props);
		this.script = script;
		// atShape must not be null; its point is the script's origin.
		build(atShape.getPoint());
	}

	public GScriptedShape(String name, Point at, Script script, Properties props) {
		super(name, at, script.getBound(), null, props);
		this.script = script;
		build(at);
	}

	private void build(Point origin) {
		// A null origin anchors the first descriptor at (0,0).
		double ax = origin != null ? origin.getX() : 0;
		double ay = origin != null ? origin.getY() : 0;
		for (Iterator it = script.iterator(); it.hasNext();) {
			ShapeDescriptor sd = (ShapeDescriptor) it.next();
			Map dp = sd.getProperties();
			// Example: with the anchor at (100,50), X "+10" gives 110, X "-5.0" gives 95 and X
			// "30" gives 30.
			double x = coordinate((String) dp.get("X"), ax);
			double y = coordinate((String) dp.get("Y"), ay);
			// A missing BoundW or BoundH gives 0.
			double w = number((String) dp.get("BoundW"));
			double h = number((String) dp.get("BoundH"));
			String label = (String) dp.get("Label");
			if (label == null) label = "";

			Properties sprops = new Properties();
			// Script defaults, when present, replace the caller's props entirely; the two are not
			// merged.
			Properties defs = script.getDefaultProperties() != null ? script.getDefaultProperties() : props;
			if (defs != null) sprops.putAll(defs);
			// Descriptor keys override the defaults. The placement keys are not passed to the
			// shape.
			for (Iterator kit = dp.keySet().iterator(); kit.hasNext();) {
				String k = (String) kit.next();
				if (!k.equals("X") && !k.equals("Y") && !k.equals("BoundW") && !k.equals("BoundH")
						&& !k.equals("UseBound") && !k.equals("Label"))
					sprops.setProperty(k, (String) dp.get(k));
			}
			// A FillColor that came only from the defaults is dropped. A part fills only with a
			// colour its own descriptor names.
			if (!dp.containsKey("FillColor")) sprops.remove("FillColor");

			// Point and Dimension truncate to int, while the anchor keeps the unrounded doubles.
			GShape s = newShape(sd.getComClass(), label, new Point((int)x, (int)y),
					new Dimension((int)w, (int)h), sprops);
			shapes.add(s);

			// UseBound missing or not "true" leaves the anchor where it was. Example: a shape at
			// (10,20) of 30x8 moves it to (40,24); a Line moves it to (40,28).
			if (Boolean.parseBoolean((String) dp.get("UseBound"))) {
				ax = x + w;
				ay = (s instanceof Line) ? y + h : y + 0.5 * h;
			}
		}
		// A copy, so later moves of the base point are measured against this snapshot.
		Point base = getBasePoint();
		if (base != null) lastBase = new Point(base);
	}

	private double coordinate(String v, double anchor) {
		if (v == null) return anchor;
		v = v.trim();
		if (v.startsWith("+") || v.startsWith("-")) return anchor + Double.parseDouble(v);
		return Double.parseDouble(v);
	}

	private double number(String v) {
		return v != null ? Double.parseDouble(v.trim()) : 0;
	}

	private GShape newShape(Class cls, String label, Point p, Dimension d, Properties sprops) {
		try {
			Constructor c = cls.getConstructor(new Class[]{String.class, Point.class, Dimension.class, Properties.class});
			return (GShape) c.newInstance(new Object[]{label, p, d, sprops});
		} catch (Exception e) {
			// Any reflection failure, including an exception thrown by the constructor, becomes an
			// InconsistentException.
			throw new InconsistentException("Cannot create script shape " + cls.getName() + ": " + e);
		}
	}

	/**
	 * Moves the parts by as much as the anchoring point moved since the last update.
	 */
	protected void update() {
		Point base = getBasePoint();
		if (base != null && lastBase != null && shapes != null) {
			double dx = base.getX() - lastBase.getX();
			double dy = base.getY() - lastBase.getY();
			if (dx != 0 || dy != 0) {
				for (Iterator it = shapes.iterator(); it.hasNext();) {
					GShape s = (GShape) it.next();
					Point sp = s.getPoint();
					// Every part is shifted by the same delta, so the picture's layout is kept.
					s.setTLPoint(sp.getX() + dx, sp.getY() + dy);
				}
				lastBase.setLocation(base);
			}
		}
		super.update();
	}

	/**
	 * The bound is the script's, not one computed from nodes.
	 */
	protected void updateBound() {
		if (script != null && script.getBound() != null)
			setBound(script.getBound().getWidth(), script.getBound().getHeight());
	}

	protected void drawMain(Graphics g) {
		// Updated first so the parts follow the anchor before painting. They are painted in script
		// order, later ones on top.
		update();
		for (Iterator it = shapes.iterator(); it.hasNext();)
			((GShape) it.next()).draw(g);
	}

	protected void redrawMain(Graphics g) {
		drawMain(g);
	}

	/**
	 * Colours given by the caller reach every part whose colour may change (Mutable.Color).
	 */
	public void setColorProperty(java.awt.Color bg, java.awt.Color fg, java.awt.Color bc) {
		super.setColorProperty(bg, fg, bc);
		// This can run from the superclass constructor, before the shapes list has been
		// initialised.
		if (shapes == null) return;
		for (Iterator it = shapes.iterator(); it.hasNext();) {
			GShape s = (GShape) it.next();
			if (s.isMutableColor()) s.setColorProperty(bg, fg, bc);
		}
	}
}
