/*
 * Checked AutoMed exception for failures while updating a domain, with optional cause.
 */
package uk.ac.ic.doc.automed.p2p.routing;

import uk.ac.ic.doc.automed.AutoMedException;

public class DomainUpdateException extends AutoMedException {

	public DomainUpdateException(String msg) {
		super(msg);
	}

	public DomainUpdateException(String msg, Throwable t) {
		super(msg, t);
	}

}
