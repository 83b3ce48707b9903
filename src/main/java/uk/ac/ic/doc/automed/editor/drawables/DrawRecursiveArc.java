/*
 * Draws a recursive link as one line between the parent vertex p and its first dependent d[0],
 * with an arrowhead at each end.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DefaultDrawLinkNodalArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawRecursiveArc extends DefaultDrawLinkNodalArc {

    private static final int arrowSize = 10;

    public DrawRecursiveArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
    }


    public void paintComponent(Graphics2D g) {

        g.setStroke(standardStroke);
        g.setColor(p.getForegroundColor());

        DrawableVertex parentObject = ep.getVertexDrawable(p);
        Point centre = parentObject.getCentre();

        int i=0;
        // Only d[0] is read: an empty d throws ArrayIndexOutOfBoundsException, and any further
        // entries are ignored.
        DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
        jc2.getPositionable().getPosition();

        Point cp1 = parentObject.getConnectionPoint(jc2.getCentre());
        Point cp2 = jc2.getConnectionPoint(centre);

        g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);
        // Drawing the arrow a second time with the endpoints swapped puts a head at both ends.
        drawArrow(g, cp1.x, cp1.y, cp2.x, cp2.y, arrowSize);
        drawArrow(g, cp2.x, cp2.y, cp1.x, cp1.y, arrowSize);

    }
}
