package uk.ac.ic.doc.automed.p2p.state;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * To denote transitions to unknown or currently inappropriate peer states
 *
 */
public class StateChangedException extends AutoMedException {

	/**
	 * Keeps the underlying cause together with the transition message.
	 */
	public StateChangedException(String msg, Throwable e) {
		super(msg, e);		
	}

	public StateChangedException(String msg) {
		super(msg);
	}

}
