package uk.ac.ic.doc.automed;

/**
 * Root checked exception of the toolkit; the other exceptions of the repository, wrappers and network extend it.
 */
public class AutoMedException extends Exception {

	public AutoMedException() {
		super();
	}

	public AutoMedException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public AutoMedException(Throwable cause) {
		super(cause);
	}

	public AutoMedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
