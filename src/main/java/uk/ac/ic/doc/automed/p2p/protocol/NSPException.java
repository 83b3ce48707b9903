/*
 * Checked exception for failures of NSP's main-peer requests, optionally carrying the underlying
 * cause.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import uk.ac.ic.doc.automed.AutoMedException;

public class NSPException extends AutoMedException {

	public NSPException(String msg) {
		super(msg);
	}

	public NSPException(String msg, Throwable t) {
		super(msg, t);
	}

}
