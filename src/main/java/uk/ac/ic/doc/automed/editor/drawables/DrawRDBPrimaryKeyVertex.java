/*
 * Draws a primary-key vertex with the same boxed cell-and-text layout as a foreign-key vertex,
 * labelling the cell "PK" instead of "FK".
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawRDBPrimaryKeyVertex extends DrawRDBForeignKeyVertex {
    
    public DrawRDBPrimaryKeyVertex (EditorPanel ep, Positionable p, Positionable[] d) {

        super(ep, p, d);

        SchemaObject so = (SchemaObject)p;
        Object[] o = (Object[])so.getSchemeDefinition();
        // Set after super returns; keyName is read only when painting, so every paint shows "PK".
        keyName = "PK";
    }        
        
    public void paintComponent (Graphics2D g) { super.paintComponent(g); }
}
