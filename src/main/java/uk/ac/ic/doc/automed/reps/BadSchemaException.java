package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * BadSchemaException is thrown when an improper operation is attempted on a Schemea.
 * It has facilities for finding the bad (bug-filled) Schema.
 */
public class BadSchemaException extends AutoMedException {
	private Schema badSchema;
	
	/** 
	 * Constructs a new BadSchemaException with the indicated descriptive string and Schema.
	 */
	public BadSchemaException(String msg, Schema badSchema) {
		super(msg);
		// The schema is kept exactly as passed, so handlers can inspect it through getSchema().
		this.badSchema = badSchema;
	}

	/**
	 * Returns the erroneous schema.
	 */
	public Schema getSchema() {
		return badSchema;
	}
}
