package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DrawVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * A 5x5 square used in the representation of an association 
 * relationship between UML classes.
 */
public class DrawUMLAssociationVertex extends DrawVertex {
    
    public DrawUMLAssociationVertex (EditorPanel ep, Positionable p, Positionable[] d) {
        this.p = p;
        this.ep = ep;
        symbolWidth = 5;
        symbolHeight = 5;
        
        bounds.width = symbolWidth;
        bounds.height = symbolHeight;
    }
    /**
     * Only the symbol is painted; no label text is drawn.
     */
    public void paintComponent (Graphics2D g) {
        paintSymbol(g);
    }
}
