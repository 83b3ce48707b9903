package uk.ac.ic.doc.automed;

/**
 * Failure of the data source repository: unknown data source name, failed connection or bad configuration.
 */
public class DSRException extends AutoMedException {

	/**
	 * Message only; getCause gives null.
	 */
	public DSRException(String msg) {
		super(msg);
	}

	public DSRException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
