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
 * A tick box followed by its label, drawn on the canvas. A click (InvokeShapeOnClickCommand)
 * toggles it before its handler object is told.
 */
public class GCheckBox extends TextBox {
	/**
	 * Bumping this breaks reading shape files written with the old value.
	 */
	private static final long serialVersionUID = 389278167000012017L;

	/** Side of the tick box; the label starts after it. */
	private static final int BOX = 12;

	private String value;
	private boolean selected;

	public GCheckBox(String label, String name, String value, Point p, Dimension bound, Properties props) {
		super(label, name, p, bound, props);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setIsSelected(boolean selected) {
		this.selected = selected;
		// The changed flag is set on every call, even when the state is the same.
		setIsChanged(true);
	}

	/**
	 * The label's bound widened by the box.
	 */
	public Dimension getDefaultBound(Graphics g) {
		// Computed once, from the first Graphics passed in, and then cached. Example: a label
		// 40x10 gives 40+12+6 = 58 wide and max(20,12)+4 = 24 high.
		if (defBound == null && label != null) {
			double[] b = getStringBounds(g, label);
			defBound = new Dimension((int)b[0] + BOX + 6, (int)Math.max(2 * b[1], BOX) + 4);
		}
		return defBound;
	}

	protected void drawMain(Graphics g) {
		String text = label;
		// the box is drawn by this class, the label by TextBox, shifted right of the box
		Point p = getPoint();
		if (p == null) return;
		if (getBound() == null) setBound(getDefaultBound(g));
		Dimension b = getBound();
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		// The box sits 2 px in and is centred vertically. Example: bound height 24 gives by = p.y
		// + 6.
		int bx = p.x + 2, by = p.y + (b.height - BOX) / 2;
		g2.setColor(Color.WHITE);
		g2.fillRect(bx, by, BOX, BOX);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(1));
		g2.drawRect(bx, by, BOX, BOX);
		if (selected) {
			g2.setStroke(new BasicStroke(2));
			// The tick is two strokes: from the left middle down to near the bottom, then up to
			// the top right.
			g2.drawLine(bx + 2, by + BOX / 2, bx + BOX / 2 - 1, by + BOX - 3);
			g2.drawLine(bx + BOX / 2 - 1, by + BOX - 3, bx + BOX - 2, by + 2);
		}
		g2.setStroke(oldStroke);
		if (text != null) {
			Color fc = color.getFgColor();
			g2.setColor(fc != null ? fc : Color.BLACK);
			double[] lb = getLabelBounds(g);
			// The label starts 4 px right of the box. Its baseline is the bound's middle plus
			// lb[1], raised 2 px.
			g2.drawString(text, bx + BOX + 4, (int)(p.y + 0.5 * b.height + lb[1]) - 2);
		}
		g2.setColor(oldColor);
	}
}
