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
 * Graphical symbol of GreaterThan (&gt;) operator.
 */
public class GreaterThan extends GShape {
    /**
     * Constructs a GreaterThan.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public GreaterThan(Point tlPoint, Dimension bound, Properties props) {
        this("", tlPoint, bound, props);
    }

    /**
     * Constructs a GreaterThan.
     * @param label the label for the GreaterThan symbol.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public GreaterThan(String label, Point tlPoint, Dimension bound, Properties props) {
        super(label, tlPoint, bound, props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawMain(Graphics g) {
        // The base shape is drawn first, so the arms are painted over it.
        super.drawMain(g);
        Graphics2D g2 = (Graphics2D) g;
        // Colour and stroke are saved here and restored at the end, so later drawing with the same
        // Graphics is unaffected.
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        String colorStr = props.getProperty("FillColor");
        String strokeStr = props.getProperty("StrokeWidth");
        boolean filled = false;
        double gap = 0;
        Color c = color.getBgColor();
        double strokeWidth = 1.0;
        if (colorStr != null)
            c = Color.decode("0x" + colorStr);
        if (strokeStr != null)
            strokeWidth = Double.parseDouble(strokeStr);
        
        double x = tlPoint.getX();
        double y = tlPoint.getY();
        double w = bound.getWidth();
        double h = bound.getHeight();
        // The arms span 90% of the width, centred, with 5% of the height left above and below. For
        // example, w=100 and h=40 at (0,0) give apex (95,20) and arm ends (5,2) and (5,38).
        double l = w * 0.9;
        double gapTop = 0.05 * h;
        double gapBottom = gapTop;

        double x1 = x + l + (0.5 * (w - l));
        double y1 = y + (h * 0.5);


        double x2 = x1 - l;
        double y2 = y + gapTop;

        double x3 = x1 - l;
        double y3 = y + h - gapBottom;

        g2.setColor(c);
        g2.setStroke(new BasicStroke((float) strokeWidth));
        // The casts truncate coordinates to whole pixels.
        g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        g2.drawLine((int) x1, (int) y1, (int) x3, (int) y3);

        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

}
