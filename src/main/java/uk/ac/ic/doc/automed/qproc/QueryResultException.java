package uk.ac.ic.doc.automed.qproc;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A query result cannot be stored, combined or aggregated.
 */
public class QueryResultException extends AutoMedException {

	/**
	 * Carries only a message, with no cause.
	 */
	public QueryResultException(String msg) {
		super(msg);
	}
}
