package uk.ac.ic.doc.automed.p2p.son;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when the schema metadata repository on the overlay fails.
 */
public class SMRException extends AutoMedException {

	public SMRException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying overlay failure as the cause.
	 */
	public SMRException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
