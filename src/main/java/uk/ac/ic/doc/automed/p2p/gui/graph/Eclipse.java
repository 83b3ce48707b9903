/*
 * Draws an outlined ellipse that can be filled, with an optional centred label, from the shape's
 * point, bound and properties. Stroke width, fill and label display are read from the properties
 * on every draw, and the previous colour and stroke are restored afterwards.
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

/**
 * An ellipse filling its bound, used in scripted pictures. A negative width or height extends the
 * bound left or up from the top-left point.
 */
public class Eclipse extends GShape {
	private static final long serialVersionUID = 389278167000012016L;

	public Eclipse(String label, Point tlPoint, Dimension bound, Properties props) {
		super(label, tlPoint, bound, props);
	}

	protected void drawMain(Graphics g) {
		super.drawMain(g);
		// Only the base drawing is done while the point or the bound is unset.
		if (tlPoint == null || bound == null) return;

		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();

		String filledStr = props.getProperty("Filled");
		String strokeStr = props.getProperty("StrokeWidth");
		boolean filled = false;
		double strokeWidth = 1;
		// Not filled and a stroke of 1 unless set; anything other than "true", in any letter case,
		// counts as false.
		if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
		if (strokeStr != null) strokeWidth = Double.parseDouble(strokeStr);

		double w = bound.getWidth(), h = bound.getHeight();
		// With a top-left x of 100 and width -40, x becomes 60 and aw 40, so the oval spans 60 to
		// 100.
		int x = (int)(w < 0 ? tlPoint.getX() + w : tlPoint.getX());
		int y = (int)(h < 0 ? tlPoint.getY() + h : tlPoint.getY());
		int aw = (int)Math.abs(w), ah = (int)Math.abs(h);

		g2.setStroke(new BasicStroke((float)strokeWidth));
		Color bg = color.getBgColor();
		Color fg = color.getFgColor();
		if (filled && bg != null) {
			g2.setColor(bg);
			g2.fillOval(x, y, aw, ah);
		}
		// The outline uses the foreground colour, then the background colour, then black.
		g2.setColor(fg != null ? fg : (bg != null ? bg : Color.BLACK));
		g2.drawOval(x, y, aw, ah);
		if (label != null && label.length() > 0
				&& Boolean.parseBoolean(props.getProperty("ShowLabel", "false"))) {
			double[] lb = getLabelBounds(g);
			// The label's left edge is x plus half of what remains of aw after the label width;
			// the second value from getLabelBounds is added to mid-height.
			g2.drawString(label, (int)(x + 0.5 * (aw - lb[0])), (int)(y + 0.5 * ah + lb[1]));
		}

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}
}
