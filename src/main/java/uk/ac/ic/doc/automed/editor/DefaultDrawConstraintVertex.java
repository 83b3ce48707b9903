package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

// DefaultDrawConstraintVertex class
public class DefaultDrawConstraintVertex extends DrawVertex {

	/**
	 * Constructor 
	 * @param ep  EditorPanel upon which this DrawSymbol will be drawn.
	 * @param p GraphObject which this DrawSymbol represents.
	 */
	public DefaultDrawConstraintVertex(EditorPanel ep, Positionable p)
	{
		super(ep, p);
		// Constraint vertices are 5 pixels shorter than the base symbol; bounds shrinks with
		// symbolHeight to stay consistent.
		symbolHeight -= 5;
		bounds.height -= 5;
	}

	/**
	 * Constructor
	 * @param ep The <code>EditorPanel</code> upon which this <code>DrawSymbol</code> will be drawn.
	 * @param p The <code>Node</code> which this <code>DrawSymbol</code> represents.
	 * @param d The destinations for this <code>DrawSymbol</code>.
	 */
	public DefaultDrawConstraintVertex(EditorPanel ep, Positionable p, Positionable[] d)
	{
		super(ep, p, d);
		// Same 5-pixel reduction as the other constructor.
		symbolHeight -= 5;
		bounds.height -= 5;
	}
	
	/**
	 * <code>getConnectionPoint</code> returns the point on the symbol's boundary 
	 *   for the purpose of connecting a link between the supplied point and the centre of the symbol
	 * @param other The remote end of the link for which we need to compute a connection point
	 * @return The connection point 
	 */
	public Point getConnectionPoint(Point other)
	{
		Point cp = getCentre();
		
		double theta  = Math.atan2(other.y - cp.y, other.x - cp.x);
		// This is the angle from the centre to a corner. For 40 wide by 20 high it is atan2(20,
		// 40), about 0.46 radians; directions within it meet the right side.
		double cornerAngle = Math.atan2(symbolHeight, symbolWidth);
		double xd, yd;
		
		xd = symbolWidth/2.0;
		yd = symbolHeight/2.0;
		
		if ((theta <= cornerAngle) && (theta >= -cornerAngle))  // RHS
		{
			cp.x = (int)(cp.x + xd);
			cp.y = (int)(cp.y + (int)yd * Math.sin(theta));
		} 
		else 
		if (theta > cornerAngle && theta < Math.PI - cornerAngle) //TOP
		{
			// Screen y grows downward, so a positive theta means other lies below and the point
			// moves to the lower edge.
			cp.x = (int)(cp.x + (int)xd * Math.cos(theta));
			cp.y = (int)(cp.y + yd);
		} 
		else 
		if (theta < -cornerAngle && theta > -Math.PI + cornerAngle) // BOTTOM
		{
			cp.x = (int)(cp.x + (int)xd * Math.cos(theta));
			cp.y = (int)(cp.y - yd);
		} 
		else  // LHS 
		{ 
			cp.x = (int)(cp.x - xd);
			cp.y = (int)(cp.y + (int)yd * Math.sin(theta));
		}
		return cp;
	}


	public Rectangle getBounds()
	{
		Point off = getCentreOffset();
		Point ap = p.getAbsolutePosition();
		// bounds is recomputed and stored on each call. The origin is clamped at 0, so a symbol
		// near the top or left edge never gets a negative position.
		bounds = new Rectangle(Math.max(0,ap.x - off.x),Math.max(0,ap.y - off.y),symbolWidth,symbolHeight);
		return bounds;
	}

	public void paintSymbol(Graphics2D g)
	{
		g.setColor(p.getBackgroundColor());
		g.setStroke(dashedStroke);
		// The outline is drawn one pixel in so it stays within the filled area; corners use
		// 10-pixel arcs.
		g.fillRoundRect(0,0,symbolWidth-1,symbolHeight-1,10,10);
		g.setColor(p.getForegroundColor());	
		g.drawRoundRect(1,1,symbolWidth-2,symbolHeight-2,10,10);
	}
}
