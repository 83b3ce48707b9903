package uk.ac.ic.doc.automed;

/**
 * Unchecked: an internal inconsistency, or a repository failure where the caller declares no
 * checked exception.
 */
public class InconsistentException extends RuntimeException {

	public InconsistentException(String msg) {
		super(msg);
	}

	public InconsistentException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Same as the two-argument constructor; the caller throws the result.
	 */
	public static InconsistentException newInconsistentException(String msg, Throwable cause) {
		return new InconsistentException(msg, cause);
	}
}
