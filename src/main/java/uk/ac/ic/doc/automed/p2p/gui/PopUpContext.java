package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPopupMenu;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;

/**
 * A borderless popup over a GraphUI that shows a "highlighted context" component (e.g. a scroll
 * pane with the details of the hovered shape).
 */
public class PopUpContext {
	private static final Dimension MAX = new Dimension(400, 250);

	private GraphUI gui;
	private JPopupMenu popup;
	private Component shown;

	public PopUpContext(GraphUI gui) {
		this.gui = gui;
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		// Not focusable, so showing details does not take keyboard focus from the graph.
		popup.setFocusable(false);
	}

	/**
	 * Shows the component at the point of the GraphUI, replacing what was shown.
	 */
	public void setDisplayObject(Point p, Component c) {
		if (shown != null) popup.remove(shown);
		shown = c;
		if (c == null) {
			popup.setVisible(false);
			return;
		}
		popup.add(c, BorderLayout.CENTER);
		Dimension d = c.getPreferredSize();
		// Adds a 4-pixel margin and caps the size at MAX. For example, a preferred 500x100 becomes
		// 400x104.
		popup.setPopupSize(new Dimension(Math.min(d.width + 4, MAX.width), Math.min(d.height + 4, MAX.height)));
		// show needs the GraphUI on screen. Otherwise the content is set up but not shown.
		if (gui.isShowing()) popup.show(gui, p.x, p.y);
	}

	public void setVisible(boolean visible) {
		if (!visible) popup.setVisible(false);
		else if (shown != null && gui.isShowing()) popup.setVisible(true);
	}
}
