/*
 * UML attribute vertex that paints nothing; attributes appear as text lines inside
 * DrawUMLClassVertex's box.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DrawVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawUMLAttributeVertex extends DrawVertex {

    public DrawUMLAttributeVertex (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep,p,d);
    }

    public void paintComponent (Graphics2D g) {
    }
}
