package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Error while reading a model in the textual model syntax.
 */
public class AutoRepException extends AutoMedException {

	/**
	 * Thrown by Construct.read for unreadable numbers and unexpected tokens.
	 */
	public AutoRepException(String msg) {
		super(msg);
	}
}
