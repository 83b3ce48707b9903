/*
 * Draws a key-constraint vertex as a box with a square cell on the left holding keyName, a
 * vertical divider, and the vertex text to the right of the cell. DrawRDBPrimaryKeyVertex reuses
 * this layout with a different label.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DefaultDrawConstraintVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawRDBForeignKeyVertex extends DefaultDrawConstraintVertex {

    /**
     * Label painted in the left cell; a subclass may overwrite it once this constructor has run.
     */
    protected String keyName = "FK";

    public DrawRDBForeignKeyVertex (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);

        // Both the symbol and the bounds grow by symbolHeight to make room for a square cell of
        // side symbolHeight.
        symbolWidth += symbolHeight;
        bounds.width += symbolHeight;

    }

    public void paintComponent (Graphics2D g) {
        super.paintComponent(g);
    }

    public void paintSymbol (Graphics2D g) {
        g.setColor(p.getBackgroundColor());
        g.fillRect(0,0,symbolWidth-2,symbolHeight-2);

        g.setColor(p.getForegroundColor());
        g.setStroke(standardStroke);
        g.drawRect(1,1,symbolWidth-2,symbolHeight-2);

        // Closes the square cell at x = symbolHeight.
        g.drawLine(symbolHeight,0,symbolHeight,symbolHeight);

        g.drawString(keyName,5,(bounds.height-textHeight)/2+fm.getAscent());
    }


    public void paintText (Graphics2D g) {
        g.setColor(p.getTextColor());
        // The text is centred in the original width and then shifted right by the cell width. For
        // example, an original width of 60, a cell of 20 and text 40 wide give x = 10 + (80 - 40)
        // / 2 = 30.
        g.drawString(text,(symbolHeight/2)+((bounds.width-textWidth)/2),(bounds.height-textHeight)/2+fm.getAscent());
    }

    // use the movable-centre connection point strategy
    public Point getConnectionPoint (Point other) {
        return getConnectionPointMovableCentre(other);
    }
}
