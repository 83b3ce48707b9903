package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * The scheme of a new schema object does not match the scheme types of its construct.
 */
public class TypeMismatchException extends AutoMedException {

	/**
	 * Carries a message only; there is no cause to chain.
	 */
	public TypeMismatchException(String msg) {
		super(msg);
	}
}
