package uk.ac.ic.doc.automed.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import uk.ac.ic.doc.automed.reps.Construct;

/**
 * The canvas of an editor frame: Positionables drawn as a graph, each by a vertex drawable and,
 * when it connects others, an arc drawable. The drawable classes are named by the construct of the
 * object, with defaults by construct class. The user selects objects with the mouse (with Ctrl or
 * Shift several, in order), drags them to a new position, which is written back to the
 * Positionable, and opens the popup menu set with setPopupMenu.
 */

public class EditorPanel extends JPanel
{
	/** Default drawables by construct class (index 1 nodal, 2 link-nodal, 3 link, 4 constraint). */
	protected static final String[] DEFAULT_VERTEX = {null, DefaultDrawNodalVertex.class.getName(),
			DefaultDrawLinkNodalVertex.class.getName(), DefaultDrawLinkVertex.class.getName(),
			DefaultDrawConstraintVertex.class.getName()};
	/**
	 * Nodal objects (index 1) have no default arc; the indices match DEFAULT_VERTEX.
	 */
	protected static final String[] DEFAULT_ARC = {null, null, DefaultDrawLinkNodalArc.class.getName(),
			DefaultDrawLinkArc.class.getName(), DefaultDrawConstraintArc.class.getName()};
	public static final Color SELECTED_COLOUR = new Color(255, 220, 120);
	protected static final int MARGIN = 20;

	/**
	 * Insertion order is painting order, and getPositionableAt returns the last hit, so a click
	 * picks the symbol drawn on top.
	 */
	protected Map vertices = new LinkedHashMap();		// Positionable -> DrawableVertex, in painting order
	protected List arcs = new ArrayList();
	protected List selection = new ArrayList();			// in the order the user selected
	protected JPopupMenu popup = null;
	/**
	 * dragStart is set on press and dragNow on the first motion; a press without motion leaves
	 * dragNow null, so the release moves nothing.
	 */
	private DrawableVertex dragged = null;
	private Point dragStart = null, dragNow = null;

	public EditorPanel()
	{
		setBackground(Color.WHITE);
		setOpaque(true);
		DrawVertex.fm = getFontMetrics();
		MouseAdapter ma = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) { pressed(e); }
			public void mouseReleased(MouseEvent e) { released(e); }
			public void mouseDragged(MouseEvent e) { dragged(e); }
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public FontMetrics getFontMetrics() { return getFontMetrics(getFont()); }

	public void setPopupMenu(JPopupMenu popup) { this.popup = popup; }

	public DrawableVertex getVertexDrawable(Positionable p) { return (DrawableVertex)vertices.get(p); }

	public Positionable[] getPositionables() { return (Positionable[])vertices.keySet().toArray(new Positionable[0]); }

	/** Removes every drawable and the selection. */
	public void clear()
	{
		vertices.clear();
		arcs.clear();
		selection.clear();
		repaint();
	}

	/**
	 * Adds p drawn by the drawables its construct names, or the defaults of the construct class.
	 * refs are the objects p's scheme refers to; no arc is drawn without them.
	 */
	public DrawableVertex addObject(Positionable p, Construct c, Positionable[] refs) throws Exception
	{
		int cClass = c.getConstructClass();
		String vd = c.getVertexDrawable();
		String ad = c.getArcDrawable();
		// A construct class outside 1..4 falls back to plain DrawVertex and gets no default arc.
		if (vd == null && cClass > 0 && cClass < DEFAULT_VERTEX.length) vd = DEFAULT_VERTEX[cClass];
		if (ad == null && cClass > 0 && cClass < DEFAULT_ARC.length) ad = DEFAULT_ARC[cClass];
		if (vd == null) vd = DrawVertex.class.getName();
		DrawableVertex v = addVertex(p, vd, refs);
		if (ad != null && refs != null && refs.length > 0) addArc(p, ad, refs);
		return v;
	}

	/**
	 * Builds a vertex drawable by reflection: constructor (EditorPanel, Positionable, Positionable[])
	 * when there are dependents and the class has it, else (EditorPanel, Positionable).
	 */
	public DrawableVertex addVertex(Positionable p, String className, Positionable[] dependent) throws Exception
	{
		// fm is shared by all panels, so it is reset to this panel's font before each drawable is
		// built.
		DrawVertex.fm = getFontMetrics();
		Class c = Class.forName(className);
		Constructor two = null, three = null;
		try { two = c.getConstructor(new Class[]{EditorPanel.class, Positionable.class}); } catch (NoSuchMethodException e) { }
		try { three = c.getConstructor(new Class[]{EditorPanel.class, Positionable.class, Positionable[].class}); } catch (NoSuchMethodException e) { }
		// A null dependent list becomes empty, so a three-argument constructor never receives
		// null.
		if (dependent == null) dependent = new Positionable[0];
		Object v;
		// For example, if the class has both constructors and there are no dependents, the
		// two-argument one is used.
		if (three != null && (dependent.length > 0 || two == null)) v = three.newInstance(new Object[]{this, p, dependent});
		else if (two != null) v = two.newInstance(new Object[]{this, p});
		else throw new NoSuchMethodException(className + " has no drawable constructor");
		// Adding the same p again replaces its drawable but keeps its old place in the painting
		// order.
		vertices.put(p, v);
		repaint();
		return (DrawableVertex)v;
	}

	/** Builds an arc drawable by reflection, constructor (EditorPanel, Positionable, Positionable[]). */
	public DrawableArc addArc(Positionable p, String className, Positionable[] d) throws Exception
	{
		Constructor c = Class.forName(className).getConstructor(new Class[]{EditorPanel.class, Positionable.class, Positionable[].class});
		DrawableArc a = (DrawableArc)c.newInstance(new Object[]{this, p, d});
		arcs.add(a);
		repaint();
		return a;
	}

	public void addArc(DrawableArc a) { arcs.add(a); repaint(); }

	public Positionable[] getSelection() { return (Positionable[])selection.toArray(new Positionable[0]); }

	public void setSelection(Positionable[] ps)
	{
		selection.clear();
		for (int i = 0; i < ps.length; i++) selection.add(ps[i]);
		repaint();
	}

	public boolean isSelected(Positionable p) { return selection.contains(p); }

	/** Selected objects are highlighted; otherwise the object's own colour. */
	public Color getBackgroundColor(Positionable p) { return isSelected(p) ? SELECTED_COLOUR : p.getBackgroundColor(); }

	public Color getForegroundColor(Positionable p) { return isSelected(p) ? Color.RED : p.getForegroundColor(); }

	/** The topmost object whose drawing holds pt, or null. */
	public Positionable getPositionableAt(Point pt)
	{
		Positionable found = null;
		for (Iterator i = vertices.values().iterator(); i.hasNext(); )
		{
			DrawableVertex v = (DrawableVertex)i.next();
			// There is no break: the last match, the one painted on top, wins.
			if (v.getBounds().contains(pt)) found = v.getPositionable();
		}
		return found;
	}

	/**
	 * The connector of two rectangles: [0] the point on a facing b, [1] the point on b facing a,
	 * [2] where b lies: x 1 left of a, -1 right of a, 0 overlapping horizontally; y 1 above a, -1
	 * below a, 0 overlapping vertically.
	 */
	public static Point[] calcRectangleConnector(Rectangle a, Rectangle b)
	{
		Point dir = new Point(0, 0);
		int ax, bx, ay, by;
		// For example, a = (100,100,50,30) and b = (0,110,40,20) give (100,120), (40,120) and
		// direction (1,0), since b lies left of a and overlaps rows 110..130.
		if (b.x + b.width < a.x) { dir.x = 1; ax = a.x; bx = b.x + b.width; }
		else if (b.x > a.x + a.width) { dir.x = -1; ax = a.x + a.width; bx = b.x; }
		else { ax = bx = (Math.max(a.x, b.x) + Math.min(a.x + a.width, b.x + b.width))/2; }
		if (b.y + b.height < a.y) { dir.y = 1; ay = a.y; by = b.y + b.height; }
		else if (b.y > a.y + a.height) { dir.y = -1; ay = a.y + a.height; by = b.y; }
		else { ay = by = (Math.max(a.y, b.y) + Math.min(a.y + a.height, b.y + b.height))/2; }
		return new Point[]{new Point(ax, ay), new Point(bx, by), dir};
	}

	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D)g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		int maxX = 0, maxY = 0;
		// The extent is taken first so the preferred size covers every vertex.
		for (Iterator i = vertices.values().iterator(); i.hasNext(); )
		{
			Rectangle b = ((DrawableVertex)i.next()).getBounds();
			maxX = Math.max(maxX, b.x + b.width);
			maxY = Math.max(maxY, b.y + b.height);
		}
		// Arcs go under the vertices so symbols cover their ends; each arc gets its own graphics
		// copy so its stroke and colour do not leak.
		for (Iterator i = arcs.iterator(); i.hasNext(); )
		{
			Graphics2D ga = (Graphics2D)g.create();
			ga.setColor(Color.BLACK);
			((DrawableArc)i.next()).paintComponent(ga);
			ga.dispose();
		}
		for (Iterator i = vertices.values().iterator(); i.hasNext(); )
		{
			DrawableVertex v = (DrawableVertex)i.next();
			Rectangle b = v.getBounds();
			Graphics2D gv = (Graphics2D)g.create();
			gv.translate(b.x, b.y);
			v.paintComponent(gv);
			gv.dispose();
			if (isSelected(v.getPositionable()))
			{
				g.setColor(Color.RED);
				g.setStroke(new BasicStroke(2.0f));
				// The highlight is drawn on the untranslated g, 2 px outside the bounds.
				g.drawRect(b.x - 2, b.y - 2, b.width + 3, b.height + 3);
			}
		}
		if (dragged != null && dragNow != null)
		{
			Rectangle b = dragged.getBounds();
			g.setColor(Color.GRAY);
			g.setStroke(DrawVertex.dashedStroke);
			// Only a ghost outline follows the mouse; the position changes on release.
			g.drawRect(b.x + dragNow.x - dragStart.x, b.y + dragNow.y - dragStart.y, b.width, b.height);
		}
		Dimension d = new Dimension(maxX + MARGIN, maxY + MARGIN);
		// Resetting only on change avoids a revalidate on every paint; revalidate lets the scroll
		// pane update its bars.
		if (!d.equals(getPreferredSize()))
		{
			setPreferredSize(d);
			revalidate();
		}
	}

	private void pressed(MouseEvent e)
	{
		Positionable p = getPositionableAt(e.getPoint());
		if (e.isControlDown() || e.isShiftDown())
		{
			// Ctrl or Shift toggles: remove returns false for an unselected object, which is then
			// appended, keeping the selection order.
			if (p != null && !selection.remove(p)) selection.add(p);
		}
		else if (p == null) selection.clear();
		else if (!selection.contains(p))	// a click on a selected object keeps the selection
		{
			selection.clear();
			selection.add(p);
		}
		repaint();
		// The selection is updated first so the popup's actions see the clicked object; released
		// checks the trigger too because platforms raise it on press or on release.
		if (e.isPopupTrigger()) { showPopup(e); return; }
		if (p != null && e.getButton() == MouseEvent.BUTTON1)
		{
			dragged = getVertexDrawable(p);
			dragStart = e.getPoint();
			dragNow = null;
		}
	}

	private void dragged(MouseEvent e)
	{
		if (dragged == null) return;
		dragNow = e.getPoint();
		repaint();
	}

	/** The drag ends: the object's position, relative or not, moves by the distance dragged. */
	private void released(MouseEvent e)
	{
		if (e.isPopupTrigger()) showPopup(e);
		if (dragged != null && dragNow != null)
		{
			Positionable p = dragged.getPositionable();
			// The delta is taken from the release point and applied to the stored position, so
			// relative offsets such as link-nodal ones move by the same amount.
			int dx = e.getX() - dragStart.x, dy = e.getY() - dragStart.y;
			if (dx != 0 || dy != 0) p.setPosition(p.getXPos() + dx, p.getYPos() + dy);
		}
		// Drag state is cleared on every release, even without a drag.
		dragged = null;
		dragNow = null;
		repaint();
	}

	private void showPopup(MouseEvent e)
	{
		if (popup != null) popup.show(this, e.getX(), e.getY());
	}
}
