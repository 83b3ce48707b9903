/*
 * Primary-key arc that draws exactly as DrawArc does; its constructor casts p to SchemaObject and
 * its definition to an array.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawRDBPrimaryKeyArc extends DrawArc {

    public DrawRDBPrimaryKeyArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
        SchemaObject so = (SchemaObject)p;
        // Construction throws ClassCastException unless the definition is an Object array.
        Object[] o = (Object[])so.getSchemeDefinition();
    }

    public void paintComponent (Graphics2D g) {
        super.paintComponent(g);
    }
}
