package uk.ac.ic.doc.automed.p2p.gui.symbols;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;

/**
 * Graphical symbol represented by its label.
 */
public class Symbol extends GShape {
    /**
     * Constructs a Symbol having a blank label.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties to be used.
     */
    public Symbol(Point tlPoint, Dimension bound, Properties props) {
        this("", tlPoint, bound, props);
    }

    /**
     * Constructs a Symbol.
     * @param label the name of the symbol.
     * @param tlPoint top left point of the bounds of the symbol.
     * @param bound the bounds of the symbol.
     * @param props properties to be used.
     */
    public Symbol(String label, Point tlPoint, Dimension bound, Properties props) {
        super(label, tlPoint, bound, props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawMain(Graphics g) {
        // The base shape is drawn first, so the label is painted over it.
        super.drawMain(g);
        Graphics2D g2 = (Graphics2D) g;
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        String colorStr = props.getProperty("FillColor");
        String strokeStr = props.getProperty("StrokeWidth");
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
        double x = tlPoint.getX();
        double y = tlPoint.getY();

        // The result is used as [width, height] of the label.
        double[] lblBounds = getLabelBounds(g);
        double th = lblBounds[1];
        double tw = lblBounds[0];
        // drawString puts the baseline at y, so placing it half the text height below the centre
        // centres the label vertically. For example, w=100, h=40, tw=40 and th=12 give insets 30
        // and 26.
        double insetX = 0.5 * (w - tw);
        double insetY = (0.5 * h) + 0.5 * th;

        int x1 = (int) (x + insetX);
        int y1 = (int) (y + insetY);

        g2.setColor(c);
        g2.setStroke(new BasicStroke((float) strokeWidth));

        // making the font bolder
        Font oldFont = g.getFont();
        // OR-ing in BOLD keeps any italic style, and the size is unchanged.
        Font nfont = new Font(oldFont.getName(), oldFont.getStyle() | Font.BOLD, oldFont.getSize());
        g2.setFont(nfont);

        g2.drawString(label, x1, y1);

        // Font, stroke and colour are restored so later drawing with this Graphics is unaffected.
        g2.setFont(oldFont);
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

}
