package uk.ac.ic.doc.automed.editor;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Shows a small text popup over a component (a table or a table header) while the mouse moves over
 * it: the handler gives the text for the mouse position, or null for none. When editable, the
 * popup text can be changed and Enter hands it back to the handler (Escape closes it).
 */
public class TextPopUpHelper {

	/** Gives the popup text for a mouse position and takes back an edited text. */
	public interface MouseContentHandler {
		/**
		 * Returns null when there is nothing to show for the mouse position.
		 */
		public String getContent(TextPopUpHelper pup, MouseEvent me);

		public void setContent(String s);
	}

	private final JComponent comp;
	private final MouseContentHandler handler;
	private final JTextArea area = new JTextArea(4, 30);
	private JWindow window;
	private boolean editable = false;

	public TextPopUpHelper(JComponent comp, MouseContentHandler h) {
		this.comp = comp;
		this.handler = h;
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Shift+Enter is left to the area, which inserts a line break. Enter commits only
				// when the popup is editable.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					hide();
				else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown() && area.isEditable()) {
					// Consumed, so the committed text does not also get a line break.
					e.consume();
					handler.setContent(area.getText());
					hide();
				}
			}
		});
		MouseAdapter ma = new MouseAdapter() {
			public void mouseMoved(MouseEvent me) {
				update(me);
			}

			public void mouseExited(MouseEvent me) {
				// A focused popup stays open, so it can still be edited after the mouse leaves
				// comp.
				if (!area.hasFocus())
					hide();
			}
		};
		comp.addMouseMotionListener(ma);
		comp.addMouseListener(ma);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isVisible() {
		return window != null && window.isVisible();
	}

	public void hide() {
		if (window != null)
			window.setVisible(false);
	}

	protected void update(MouseEvent me) {
		String text = handler.getContent(this, me);
		if (text == null) {
			// As on exit, a popup being edited is not closed.
			if (!area.hasFocus())
				hide();
			return;
		}
		// When the same text is already showing, the window stays put instead of following the
		// mouse.
		if (isVisible() && text.equals(area.getText()))
			return;
		// Created on first use, owned by comp's window as found at that moment.
		if (window == null) {
			Window owner = SwingUtilities.getWindowAncestor(comp);
			window = new JWindow(owner);
			JScrollPane sp = new JScrollPane(area);
			sp.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
			window.getContentPane().add(sp);
		}
		// Applied at each showing, so setEditable takes effect from the next popup.
		area.setEditable(editable);
		area.setText(text);
		area.setCaretPosition(0);
		window.pack();
		// Offset 12 pixels right and down so the popup is not under the cursor. The point is
		// converted from comp's coordinates to screen coordinates for the JWindow.
		Point p = new Point(me.getX() + 12, me.getY() + 12);
		SwingUtilities.convertPointToScreen(p, comp);
		window.setLocation(p);
		window.setVisible(true);
	}
}
