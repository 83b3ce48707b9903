/*
 * Draws a relational foreign-key arc. A line runs from the key's own vertex p to each vertex in d,
 * and the line to the second entry of d gets an arrowhead.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawRDBForeignKeyArc extends DrawArc {

    public DrawRDBForeignKeyArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
        SchemaObject so = (SchemaObject)p;
        Object[] o = (Object[])so.getSchemeDefinition();
    }

    public void paintComponent (Graphics2D g) {

        g.setStroke(standardStroke);
        g.setColor(p.getForegroundColor());

        DrawableVertex jc1 = ep.getVertexDrawable(p);
        Point centre = jc1.getCentre();

        for (int i=0; i<d.length; i++) {
            DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
            jc2.getPositionable().getPosition();

            // Each vertex supplies the point on its outline that faces the other vertex's centre,
            // so the line runs between the two outlines rather than between the centres.
            Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
            Point cp2 = jc2.getConnectionPoint(centre);

            g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);

            // Only index 1 gets the size-7 arrowhead, so d needs at least two entries for any
            // arrow to show.
            if (i == 1) {
                drawArrow(g, cp1.x,cp1.y,cp2.x,cp2.y, 7);
            } else {
                g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);
            }
        }
    }
}
