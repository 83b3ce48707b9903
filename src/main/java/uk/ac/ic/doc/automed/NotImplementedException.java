package uk.ac.ic.doc.automed;

/**
 * Unchecked: thrown where a code path is not supported (yet).
 */
public class NotImplementedException extends UnsupportedOperationException {

	/**
	 * It is unchecked, so methods can throw it without declaring it.
	 */
	public NotImplementedException() {
		super();
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
