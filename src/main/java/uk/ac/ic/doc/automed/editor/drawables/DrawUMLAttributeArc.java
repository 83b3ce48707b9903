/*
 * UML attribute arc that paints nothing; attributes appear as text lines in the class box that
 * DrawUMLClassVertex draws.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawUMLAttributeArc extends DrawArc {

    public DrawUMLAttributeArc (EditorPanel ep, Positionable p, Positionable[] dependent) {
        super(ep,p,dependent);
    }
    public void paintComponent (Graphics2D g) {}
}
