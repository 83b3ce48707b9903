package uk.ac.ic.doc.automed.editor;

import java.awt.Graphics2D;

/**
 * The drawing of a Positionable as arcs to the Positionables it connects.
 */
public interface DrawableArc {
    Positionable getPositionable();
    /**
     * The objects the arcs run to from getPositionable().
     */
    Positionable[] getConnectsTo();
    Positionable[] getPositionables();
    void paintComponent(Graphics2D g);
}
