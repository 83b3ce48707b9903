package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when a message lacks a required field or cannot be parsed.
 */
public class MalformedMessageException extends AutoMedException {

	public MalformedMessageException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the parse failure as the cause, so the CommunicationException that HEP and REXEP wrap
	 * around it still carries it.
	 */
	public MalformedMessageException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
