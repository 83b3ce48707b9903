package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * An operation that is not allowed on the repository object in its current state.
 */
public class IllegalOperationException extends AutoMedException {

	/**
	 * The message is the whole description; no cause is attached.
	 */
	public IllegalOperationException(String msg) {
		super(msg);
	}
}
