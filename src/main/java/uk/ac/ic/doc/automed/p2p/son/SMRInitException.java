package uk.ac.ic.doc.automed.p2p.son;

/**
 * Thrown when the schema metadata repository cannot be started.
 */
public class SMRInitException extends SMRException {

	public SMRInitException(String msg) {
		super(msg);
	}

	/**
	 * The cause here is an Exception, narrower than the Throwable the parent accepts.
	 */
	public SMRInitException(String msg, Exception cause) {
		super(msg, cause);
	}
}
