package uk.ac.ic.doc.automed.reasoner;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Error while rendering a schema for a DIG reasoner.
 */
public class DIGReasonerException extends AutoMedException {

	public DIGReasonerException(String msg) {
		super(msg);
	}
}
