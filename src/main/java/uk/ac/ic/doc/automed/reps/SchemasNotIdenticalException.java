package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * The two schemas of an ident transformation do not hold the same objects.
 */
public class SchemasNotIdenticalException extends AutoMedException {

	/**
	 * Schema.checkIdentical raises this before an ident transformation is stored, so nothing
	 * reaches the STR.
	 */
	public SchemasNotIdenticalException(String msg) {
		super(msg);
	}
}
