/*
 * Draws a link arc from the parent vertex p to each vertex in d, clipping each line at both
 * outlines. A size-10 arrowhead goes only on the line to d[0].
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DefaultDrawLinkNodalArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawXSArc extends DefaultDrawLinkNodalArc {

    private static final int arrowSize = 10;

    public DrawXSArc (EditorPanel ep, Positionable gen, Positionable[] entities) {
        super(ep, gen, entities);
    }

    public void paintComponent (Graphics2D g) {

        g.setStroke(standardStroke);
        g.setColor(p.getForegroundColor());

        DrawableVertex jc1 = ep.getVertexDrawable(p);
        Point centre = jc1.getCentre();

        for (int i=0; i<d.length; i++) {
            DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
            jc2.getPositionable().getPosition();
            
            // Each end is the point on its vertex's outline facing the other vertex's centre.
            Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
            Point cp2 = jc2.getConnectionPoint(centre);
            g.drawLine(cp1.x, cp1.y, cp2.x, cp2.y);
            // The head goes on index 0, so any non-empty d gets exactly one arrowhead.
            if (i == 0) {
                drawArrow(g, cp1.x, cp1.y, cp2.x, cp2.y, arrowSize);
            } else {
                g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);
            }
        }
    }
}
