package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;

/**
 * 
 * DrawSymbol for drawing a LinkNode.
 * 
 * Essentially this is a copy of DefaultDrawLinkArc under its own
 * class name, extending DrawArc.
 *
 */
public class DefaultDrawLinkNodalArc extends DrawArc {

	/**
	 * Constructor
	 * @param ep The <code>EditorPanel</code> upon which this <code>DrawSymbol</code> will be drawn.
	 * @param p The <code>Node</code> which this <code>DrawSymbol</code> represents.
	 * @param d The destinations for this <code>DrawSymbol</code>.
	 */
	public DefaultDrawLinkNodalArc(EditorPanel ep, Positionable p, Positionable[] d)
	{
		super(ep, p, d);
	}
	
	/**
	 * Paints the arc in the foreground colour of its object, if any.
	 */
	public void paintComponent(Graphics2D g)
	{	
		// p can be null for a nodal arc; the arc is then drawn in the colour g already holds.
		if (p != null)
			g.setColor(p.getForegroundColor());
		super.paintComponent(g);
	}
	
}
