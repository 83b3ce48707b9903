package uk.ac.ic.doc.automed;

/**
 * Failure reported by the metadata repository (MDR).
 */
public class MDRException extends AutoMedException {

	/**
	 * Takes a message only; there is no constructor that keeps a cause.
	 */
	public MDRException(String msg) {
		super(msg);
	}
}
