package uk.ac.ic.doc.automed.p2p.gui.symbols;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;

/**
 * Graphical symbol of LessThanEqual (&le;) operator.
 */
public class LessThanEqual extends GShape {
    /**
     * Constructs a LessThanEqual.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public LessThanEqual(Point tlPoint, Dimension bound, Properties props) {
        this("", tlPoint, bound, props);
    }

    /**
     * Constructs a LessThanEqual.
     * @param label the label for the LessThanEqual symbol.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public LessThanEqual(String label, Point tlPoint, Dimension bound, Properties props) {
        super(label, tlPoint, bound, props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawMain(Graphics g) {
        // The base shape is drawn first, so the lines are painted over it.
        super.drawMain(g);
        Graphics2D g2 = (Graphics2D) g;
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        String colorStr = props.getProperty("FillColor");
        String strokeStr = props.getProperty("StrokeWidth");
        boolean filled = false;
        double gap = 0;
        Color c = color.getBgColor();
        double strokeWidth = 1.0;
        // The stroke width also sets the underline offset; a non-numeric value throws
        // NumberFormatException.
        if (strokeStr != null)
            strokeWidth = Double.parseDouble(strokeStr);
        if (colorStr != null)
            c = Color.decode("0x" + colorStr);
        
        double x = tlPoint.getX();
        double y = tlPoint.getY();
        double w = bound.getWidth();
        double h = bound.getHeight();
        double l = w * 0.9;
        // Only a 1% vertical margin, so the arms take nearly the full height.
        double gapTop = 0.01 * h;
        double gapBottom = gapTop;
        // The underline sits two stroke widths below the lower arm, keeping the lines apart as the
        // stroke thickens.
        double bufGap = 2 * strokeWidth;

        double x1 = x + (0.5 * (w - l));
        double y1 = y + (h * 0.5);


        double x2 = x1 + l;
        double y2 = y + gapTop;

        double x3 = x1 + l;
        double y3 = y + h - gapBottom;

        // The underline is the lower arm shifted down by bufGap. For example, w=100, h=40 and
        // stroke 1 at (0,0) give lower arm (5,20)-(95,39.6) and underline (5,22)-(95,41.6).
        double x4 = x1;
        double y4 = y1 + bufGap;

        double x5 = x4 + l;
        double y5 = y4 + (y3 - y1);

        g2.setColor(c);
        g2.setStroke(new BasicStroke((float) strokeWidth));
        g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        g2.drawLine((int) x1, (int) y1, (int) x3, (int) y3);
        g2.drawLine((int) x4, (int) y4, (int) x5, (int) y5);

        // Restored so later drawing with this Graphics is unaffected.
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

}
