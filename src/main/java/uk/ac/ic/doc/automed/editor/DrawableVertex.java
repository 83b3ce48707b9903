package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The drawing of a Positionable as a vertex; the construct of a schema object names the class.
 */
public interface DrawableVertex {
    Positionable getPositionable();
    /**
     * In panel coordinates; the panel translates the graphics to this corner before calling
     * paintComponent.
     */
    Rectangle getBounds();
    Point getCentre();
    Point getCentreOffset();
    /** The point on the vertex's outline where an arc towards other attaches. */
    Point getConnectionPoint(Point other);
    void paintComponent(Graphics2D g);
}
