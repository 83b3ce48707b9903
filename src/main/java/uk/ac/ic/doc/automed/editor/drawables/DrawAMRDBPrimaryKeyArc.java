package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * Arc of a primary key of the relational model: the key refers to its table (d[0]) and to the
 * columns of the key (the rest). The line to the table is solid, the lines to the columns dashed.
 */
public class DrawAMRDBPrimaryKeyArc extends DrawArc {

    public DrawAMRDBPrimaryKeyArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
    }

    public void paintComponent (Graphics2D g) {
        g.setColor(p.getForegroundColor());
        DrawableVertex jc1 = ep.getVertexDrawable(p);
        Point centre = jc1.getCentre();
        // An empty d draws nothing.
        for (int i=0; i<d.length; i++) {
            DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
            // Each end sits on its vertex's border, facing the other vertex's centre.
            Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
            Point cp2 = jc2.getConnectionPoint(centre);
            // Only the table gets a solid line. A key on two columns draws one solid line and two
            // dashed ones.
            g.setStroke(i == 0 ? standardStroke : dashedStroke);
            g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);
        }
    }
}
