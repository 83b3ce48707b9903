package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * A small popup holding one component (a text field, a function builder) under a label line.
 * Keys pressed on a registered host open it; Enter in its text fields tells the listeners
 * (ActionEvent with this popup as source and the label as command), Escape hides it.
 */
public class ComponentPopUp implements KeyListener {
	/**
	 * Font of the label line; the content keeps its own font.
	 */
	public static final Font DEFAULT_FONT1 = new Font("SansSerif", Font.PLAIN, 11);
	public static final Color TXTCOLOR = Color.BLACK;
	public static final Color BGCOLOR = new Color(255, 255, 220);

	protected JPopupMenu popup;
	protected JComponent com;
	/**
	 * Last position the popup was shown at. It is reused when the pointer position over the host
	 * is unknown.
	 */
	protected Point p = new Point();

	private JLabel lbl;
	private List listeners = new ArrayList();

	public ComponentPopUp() {
		this("", null);
	}

	public ComponentPopUp(String label, JComponent content) {
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		popup.setBackground(BGCOLOR);
		lbl = new JLabel(label != null ? label : "");
		lbl.setFont(DEFAULT_FONT1);
		popup.add(lbl, BorderLayout.NORTH);
		if (content != null) setComponent(content);
	}

	/**
	 * @param host a component whose key presses open the popup, or null
	 * @param l told when the user confirms (Enter)
	 */
	public void addListener(Component host, ActionListener l) {
		// AWT keeps duplicate key listeners, so passing the same host twice registers this popup
		// on it twice.
		if (host != null) host.addKeyListener(this);
		if (l != null) listeners.add(l);
	}

	/**
	 * Replaces the content; Enter and Escape in its text fields reach this popup.
	 */
	public void setComponent(JComponent c) {
		if (com != null) popup.remove(com);
		com = c;
		if (c != null) {
			popup.add(c, BorderLayout.CENTER);
			listenToTextFields(c);
		}
		popup.pack();
	}

	private void listenToTextFields(Component c) {
		if (c instanceof JTextComponent) {
			// Removing before adding keeps one registration per field, because this walk runs
			// again on every show. A field with two registrations would notify the listeners twice
			// per Enter.
			c.removeKeyListener(this);
			c.addKeyListener(this);
		}
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) listenToTextFields(cs[i]);
		}
	}

	public void setLabel(String label) {
		lbl.setText(label);
	}

	public String getLabel() {
		return lbl.getText();
	}

	/**
	 * Shows or hides the popup at (x, y) of the host (screen coordinates without a host).
	 */
	public void setVisible(boolean visible, Component host, int x, int y) {
		p.setLocation(x, y);
		if (visible) {
			// Walks the content again so that text fields added after setComponent also report
			// Enter and Escape.
			if (com != null) listenToTextFields(com);
			popup.pack();
			popup.show(host, x, y);
			if (com != null) com.requestFocusInWindow();
		} else {
			popup.setVisible(false);
		}
	}

	public boolean isVisible() {
		return popup.isVisible();
	}

	public void hide() {
		popup.setVisible(false);
	}

	/**
	 * Empties the content; nothing to empty in the base popup.
	 */
	public void clear() {
	}

	protected void notifyListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getLabel());
		// Iterates over a copy, so a listener may call addListener while being notified.
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((ActionListener) it.next()).actionPerformed(e);
	}

	/**
	 * A key on a host opens the popup at the pointer; Enter confirms, Escape hides.
	 */
	public void keyPressed(KeyEvent ke) {
		Component src = (Component) ke.getSource();
		int kc = ke.getKeyCode();
		// Keys from the content or any of its descendants count as inside. A key on a host while
		// the popup is hidden only opens it; it is not taken as Enter or Escape.
		boolean inside = com != null && (src == com || javax.swing.SwingUtilities.isDescendingFrom(src, com));
		if (!inside && !isVisible()) {
			// This is null when the pointer is outside the host; the last shown position in p is
			// used instead.
			Point hp = src.getMousePosition();
			if (hp != null) p.setLocation(hp);
			setVisible(true, src, p.x, p.y);
			return;
		}
		if (kc == KeyEvent.VK_ESCAPE) {
			// clear() runs before hiding so that a subclass can empty its content.
			clear();
			hide();
		} else if (kc == KeyEvent.VK_ENTER) {
			notifyListeners();
		}
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void keyReleased(KeyEvent ke) {
	}
}
