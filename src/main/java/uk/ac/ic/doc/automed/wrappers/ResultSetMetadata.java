package uk.ac.ic.doc.automed.wrappers;

/**
 * Metadata kept with a cached query result; a new instance carries none.
 */
public class ResultSetMetadata {

	/**
	 * Has no fields, so every instance is interchangeable.
	 */
	public ResultSetMetadata() {
	}
}
