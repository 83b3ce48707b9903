package uk.ac.ic.doc.automed.qproc.refo;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A query cannot be reformulated over the target schemas.
 */
public class QueryReformulationException extends AutoMedException {

	public QueryReformulationException(String msg) {
		super(msg);
	}

	/**
	 * The cause is kept, such as the failed scheme lookup in VirtualReformulationProvider.
	 */
	public QueryReformulationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
