/*
 * Declares one method that hands back a Swing component as content, given a boolean resize flag.
 */
package uk.ac.ic.doc.automed.p2p.gui.framework;

import javax.swing.JComponent;

public interface JGui {
	public JComponent getContentComponent(boolean resize);
}
