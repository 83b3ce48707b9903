package uk.ac.ic.doc.automed.util;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A class could not be instantiated by reflection.
 */
public class CreateInstanceException extends AutoMedException {

	/**
	 * Keeps the reflection failure as the cause, so its stack trace survives.
	 */
	public CreateInstanceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
