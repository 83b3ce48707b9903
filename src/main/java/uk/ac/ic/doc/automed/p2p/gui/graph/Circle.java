/*
 * Draws a circle-like shape by stroking an oval that fills the shape's bounding box, then centres
 * its label inside the square inscribed in that circle. The shape's Properties can override the
 * colour (FillColor) and the stroke width (StrokeWidth). The Graphics colour and stroke are saved
 * first and restored at the end, so later drawing is unaffected.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

public class Circle extends GShape {

    public Circle(Point tlPoint, Dimension bound, Properties props) {
        this("", tlPoint, bound, props);
    }

    public Circle(String label, Point tlPoint, Dimension bound, Properties props) {
        super(label, tlPoint, bound, props);
    }

    protected void drawMain(Graphics g) {
        super.drawMain(g);
        Graphics2D g2 = (Graphics2D) g;

        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();

        // FillColor is expected as hex digits without a prefix, and StrokeWidth as a decimal
        // number; malformed values throw NumberFormatException from the decode and parse calls
        // below.
        String colorStr = props.getProperty("FillColor");
        String strokeStr = props.getProperty("StrokeWidth");

        boolean filled = false;

        double gap = 0;

        Color c = color.getBgColor();

        double strokeWidth = 1;

        if (colorStr != null) {
            c = Color.decode("0x" + colorStr);
        }

        if (strokeStr != null) {
            strokeWidth = Double.parseDouble(strokeStr);
        }


        double w = bound.getWidth();
        double h = bound.getHeight();

        Color oldc = g.getColor();

        double x = tlPoint.getX();
        double y = tlPoint.getY();

        double nx = x-gap;
        double ny = y-gap;
        double nw = w + 2d*gap;
        double nh = h + 2d*gap;

        // The radius comes from the width only, so label centring assumes a width-sized circle
        // even when the height differs.
        double r = w*0.5d;

        g2.setColor(c);

        g2.setStroke(new BasicStroke((float)strokeWidth));

        if (filled) {
            g2.fillOval((int) nx, (int) ny,
                        (int) nw, (int) nh);
        }
        g2.drawOval((int) nx, (int) ny,
                    (int) nw, (int) nh);
        if (label != null) {
            // getLabelBounds is read as [width, height] of the rendered label.
            double[] lblBounds = getLabelBounds(g);
            double th = lblBounds[1];
            double tw = lblBounds[0];

            // side of the square inscribed in the circle, used to centre the label
            double l = r / Math.sin(Math.toRadians(45.0d));

            double insetX = 0.5d * (l - tw);
            // drawString positions text by its baseline, so half the text height is added to move
            // the text's middle onto the square's centre. For example, with w=100, r=50, l≈70.7,
            // z≈14.6, tw=30 and th=10, x1≈x+35 and y1≈y+55.
            double insetY = 0.5d * l + 0.5d * th;

            double z = (w - l)*0.5d;

            int x1 = (int) ( x + z + insetX );
            int y1 = (int) ( y + z + insetY );

            g2.drawString(label, x1, y1);
        }

        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
   }
}
