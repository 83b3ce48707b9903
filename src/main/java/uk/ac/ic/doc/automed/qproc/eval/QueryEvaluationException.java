/*
 * Exception thrown when evaluating a query fails, with a message and optionally the causing
 * exception.
 */
package uk.ac.ic.doc.automed.qproc.eval;

import uk.ac.ic.doc.automed.AutoMedException;

public class QueryEvaluationException extends AutoMedException {

	public QueryEvaluationException(String msg) {
		super(msg);
	}

	public QueryEvaluationException(String msg, Exception e) {
		super(msg, e);
	}
}
