package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;

public class DefaultDrawLinkArc extends DrawArc {

	/**
	 * Constructor
	 * @param ep The <code>EditorPanel</code> upon which this <code>DrawSymbol</code> will be drawn.
	 * @param p The <code>Node</code> which this <code>DrawSymbol</code> represents.
	 * @param d The destinations for this <code>DrawSymbol</code>.
	 */
	public DefaultDrawLinkArc(EditorPanel ep, Positionable p, Positionable[] d)
	{
		super(ep, p, d);
	}
	
	/**
	 * Paints the arc in the foreground colour of its object, if any.
	 */
	public void paintComponent(Graphics2D g)
	{	
		// p can be null; the arc then keeps whatever colour g already has.
		if (p != null)
			g.setColor(p.getForegroundColor());
		super.paintComponent(g);
	}
	
}
