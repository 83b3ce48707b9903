package uk.ac.ic.doc.automed.editor;

import java.awt.Color;
import java.awt.Point;

/**
 * A repository object the editor draws: its position (relative to getPositionedRelativeTo(),
 * absolute when that is null), its label's position, its colours and its label.
 */
public interface Positionable {
    int getXPos();
    int getYPos();
    void setXPos(int x);
    void setYPos(int y);
    void setPosition(int x, int y);
    /**
     * Takes absolute coordinates, while setPosition takes them relative to
     * getPositionedRelativeTo().
     */
    void setAbsolutePosition(int x, int y);
    Point getPosition();
    Point getAbsolutePosition();
    /**
     * Null means getPosition() is already absolute.
     */
    Positionable getPositionedRelativeTo();

    int getLabelXPos();
    int getLabelYPos();
    /**
     * The label has its own position, kept apart from the object's.
     */
    Point getLabelPosition();
    void setLabelXPos(int x);
    void setLabelYPos(int y);
    void setLabelPosition(int x, int y);

    Color getForegroundColor();
    void setForegroundColor(Color c);
    Color getBackgroundColor();
    void setBackgroundColor(Color c);
    Color getTextColor();
    void setTextColor(Color c);

    String getLabel();
    void setLabel(String label);
    /** The repository object this Positionable stands for. */
    Object getRepObject();
}
