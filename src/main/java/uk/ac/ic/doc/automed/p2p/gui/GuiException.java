package uk.ac.ic.doc.automed.p2p.gui;

/**
 * A fault in building or updating a graphical component, e.g. a table row that has more cells
 * than the table has columns. Unchecked, since the drawing methods declare no exceptions.
 */
public class GuiException extends RuntimeException {
	/**
	 * Kept fixed so that serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 389278167000012101L;

	public GuiException(String msg) {
		super(msg);
	}

	public GuiException(String msg, Throwable t) {
		super(msg, t);
	}
}
