package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;

// DefaultDrawConstraintArc class.
public class DefaultDrawConstraintArc extends DrawArc {

	/**
	 * Constructor
	 * @param ep The <code>EditorPanel</code> upon which this <code>DrawSymbol</code> will be drawn.
	 * @param p The <code>Node</code> which this <code>DrawSymbol</code> represents.
	 * @param d The destinations for this <code>DrawSymbol</code>.
	 */
	public DefaultDrawConstraintArc(EditorPanel ep, Positionable p, Positionable[] d)
	{
		super(ep, p, d);
	}
	
	public void paintComponent(Graphics2D g)
	{	
		// p is used without a null check, so this arc needs an object. The colour is set before
		// the base class paints.
		g.setColor(p.getForegroundColor());
		super.paintComponent(g);
	}
	
}
