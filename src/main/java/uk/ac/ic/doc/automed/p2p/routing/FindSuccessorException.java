/*
 * Checked AutoMed exception for failures while finding a successor, with optional cause.
 */
package uk.ac.ic.doc.automed.p2p.routing;

import uk.ac.ic.doc.automed.AutoMedException;

public class FindSuccessorException extends AutoMedException {

	public FindSuccessorException(String msg) {
		super(msg);
	}

	public FindSuccessorException(String msg, Throwable t) {
		super(msg, t);
	}

}
