/*
 * Exercises EditorPanel without a display by sending synthetic mouse events straight to
 * dispatchEvent, with in-memory Box objects added as vertices. One test selects b with a plain
 * click, then adds a with a ctrl-press and drags it, and checks the selection order, the positions
 * and the hit test at a's new place. The other checks the static rectangle connector's two end
 * points and its direction.
 */
package uk.ac.ic.doc.automed.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * Selection, dragging and connectors of the schema drawing canvas (headless).
 */
public class EditorPanelTest {

	/** A positionable kept in memory. */
	static class Box implements Positionable {
		/**
		 * Box keeps only a position and a label; label positions, colours and label changes are
		 * ignored, it is its own rep object, and it is never placed relative to another object.
		 */
		int x, y;
		String label;
		Box(String label, int x, int y) { this.label = label; this.x = x; this.y = y; }
		public int getXPos() { return x; }
		public int getYPos() { return y; }
		public void setXPos(int x) { this.x = x; }
		public void setYPos(int y) { this.y = y; }
		public void setPosition(int x, int y) { this.x = x; this.y = y; }
		public void setAbsolutePosition(int x, int y) { setPosition(x, y); }
		public Point getPosition() { return new Point(x, y); }
		public Point getAbsolutePosition() { return getPosition(); }
		public Positionable getPositionedRelativeTo() { return null; }
		public int getLabelXPos() { return 0; }
		public int getLabelYPos() { return 0; }
		public Point getLabelPosition() { return new Point(); }
		public void setLabelXPos(int x) { }
		public void setLabelYPos(int y) { }
		public void setLabelPosition(int x, int y) { }
		public Color getForegroundColor() { return Color.BLACK; }
		public void setForegroundColor(Color c) { }
		public Color getBackgroundColor() { return Color.WHITE; }
		public void setBackgroundColor(Color c) { }
		public Color getTextColor() { return Color.BLACK; }
		public void setTextColor(Color c) { }
		public String getLabel() { return label; }
		public void setLabel(String label) { }
		public Object getRepObject() { return this; }
	}

	/**
	 * Every event is a single click with button 1, carrying the button-1 mask plus any given
	 * modifiers.
	 */
	private static void mouse(EditorPanel ep, int id, Point p, int mods) {
		ep.dispatchEvent(new MouseEvent(ep, id, 0, mods | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void selectionKeepsItsOrderAndADragMovesTheObject() throws Exception {
		EditorPanel ep = new EditorPanel();
		Box a = new Box("a", 100, 100), b = new Box("b", 300, 100);
		ep.addVertex(a, DefaultDrawNodalVertex.class.getName(), null);
		ep.addVertex(b, DefaultDrawLinkVertex.class.getName(), null);
		mouse(ep, MouseEvent.MOUSE_PRESSED, new Point(300, 100), 0);
		mouse(ep, MouseEvent.MOUSE_RELEASED, new Point(300, 100), 0);
		// Ctrl adds a to the selection instead of replacing b, which is why the selection reads b,
		// then a.
		mouse(ep, MouseEvent.MOUSE_PRESSED, new Point(100, 100), InputEvent.CTRL_DOWN_MASK);
		mouse(ep, MouseEvent.MOUSE_DRAGGED, new Point(130, 110), InputEvent.CTRL_DOWN_MASK);
		// The release point differs from the last drag point; a ends at the release point,
		// 140,120.
		mouse(ep, MouseEvent.MOUSE_RELEASED, new Point(140, 120), InputEvent.CTRL_DOWN_MASK);
		assertArrayEquals(new Positionable[] { b, a }, ep.getSelection());
		assertEquals(new Point(140, 120), a.getPosition());
		// b stays selected but does not move; only a, the object under the press, moves.
		assertEquals(new Point(300, 100), b.getPosition());
		assertSame(a, ep.getPositionableAt(new Point(140, 120)));
	}

	@Test
	public void connectorSaysOnWhichSideTheSecondRectangleLies() {
		// The first rectangle spans x 100 to 150 and y 100 to 120, the second x 10 to 30 and y 110
		// to 115. Both end points have y 112, which lies in both y ranges; x 100 is the first
		// rectangle's left edge and x 30 the second's right edge.
		Point[] c = EditorPanel.calcRectangleConnector(new Rectangle(100, 100, 50, 20), new Rectangle(10, 110, 20, 5));
		assertEquals(new Point(100, 112), c[0]);
		assertEquals(new Point(30, 112), c[1]);
		assertEquals(new Point(1, 0), c[2]);
		// These rectangles share no x range and no y range (0 to 10 against 50 to 55 on both
		// axes), and the direction is (-1,-1).
		assertEquals(new Point(-1, -1), EditorPanel.calcRectangleConnector(new Rectangle(0, 0, 10, 10), new Rectangle(50, 50, 5, 5))[2]);
	}
}
