/*
 * UML generalisation vertex that paints nothing; the relation shows only through
 * DrawUMLGeneralisationArc's triangle-headed lines between classes.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DrawVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawUMLGeneralisationVertex extends DrawVertex {

    public DrawUMLGeneralisationVertex (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep,p, d);
    }

    public void paintComponent (Graphics2D g) {
    }
}
