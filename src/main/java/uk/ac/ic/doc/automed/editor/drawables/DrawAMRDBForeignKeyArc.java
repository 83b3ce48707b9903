package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Arc of a foreign key of the relational model. The key refers first to the table and the columns
 * holding the key, then to the referenced table and its columns (as the SQL wrappers fill it).
 * Tables get solid lines, columns dashed ones; the lines to the referenced table and columns end
 * in an arrowhead, as the arrow of DrawRDBForeignKeyArc points at the second table.
 */
public class DrawAMRDBForeignKeyArc extends DrawArc {

    private static final int arrowSize = 7;

    public DrawAMRDBForeignKeyArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
    }

    public void paintComponent (Graphics2D g) {
        g.setColor(p.getForegroundColor());
        DrawableVertex jc1 = ep.getVertexDrawable(p);
        Point centre = jc1.getCentre();
        int tables = 0;		// the tables met so far: the second is the referenced one
        for (int i=0; i<d.length; i++) {
            // Every element of d must be a SchemaObject. A nodal construct counts as a table.
            boolean table = ((SchemaObject)d[i]).getConstruct().getConstructClass() == Construct.NODAL;
            if (table) tables++;
            DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
            // Each end sits on its vertex's border, facing the other vertex's centre.
            Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
            Point cp2 = jc2.getConnectionPoint(centre);
            g.setStroke(table ? standardStroke : dashedStroke);
            // From the second table on, every line gets an arrow, drawn solid even for a column
            // before the dashed stroke is restored. For d = {T1, c1, T2, c2} this gives T1 solid,
            // c1 dashed, T2 solid with an arrow and c2 dashed with an arrow.
            if (tables >= 2) {
                g.setStroke(standardStroke);
                drawArrow(g, cp1.x,cp1.y,cp2.x,cp2.y, arrowSize);
                if (!table) g.setStroke(dashedStroke);
            }
            g.drawLine(cp1.x,cp1.y,cp2.x,cp2.y);
        }
    }
}
