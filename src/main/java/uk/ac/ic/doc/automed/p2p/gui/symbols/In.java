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
 * Graphical symbol of In (&isin;) operator.
 */
public class In extends GShape {
    /**
     * Constructs an In.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public In(Point tlPoint, Dimension bound, Properties props) {
        this("", tlPoint, bound, props);
    }

    /**
     * Constructs an In.
     * @param label the label for the In symbol.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties of the symbol.
     */
    public In(String label, Point tlPoint, Dimension bound, Properties props) {
        super(label, tlPoint, bound, props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawMain(Graphics g) {
        // The base shape is drawn first, so the symbol is painted over it.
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
        // FillColor holds hex digits without a prefix; a non-hex value throws
        // NumberFormatException.
        if (colorStr != null)
            c = Color.decode("0x" + colorStr);
        if (strokeStr != null)
            strokeWidth = Double.parseDouble(strokeStr);
        
        double w = bound.getWidth();
        double h = bound.getHeight();
        Color textColor = g.getColor();
        double x = tlPoint.getX();
        double y = tlPoint.getY();
        double y1 = y + (h * 0.5);
        double w1 = w * 2.0 / 3.0;

        g2.setColor(c);
        g2.setStroke(new BasicStroke((float) strokeWidth));
        // Angles are degrees counter-clockwise from three o'clock. The negative extent sweeps
        // clockwise from -60 round the left side to +60, leaving a 120-degree opening on the
        // right.
        g2.drawArc((int) x, (int) y, (int) w, (int) h, -60, -240);
        // The bar runs from the left edge across two thirds of the width at mid-height; w=30 gives
        // a 20-pixel bar.
        g2.drawLine((int) x, (int) y1, (int) (x + w1), (int) y1);

        // Restored so later drawing with this Graphics is unaffected.
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

}
