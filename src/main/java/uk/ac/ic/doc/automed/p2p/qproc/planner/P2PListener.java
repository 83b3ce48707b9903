package uk.ac.ic.doc.automed.p2p.qproc.planner;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Common interface for all peer listeners
 * 
 */
public interface P2PListener {
	
	/**
	 * Implementations may return null, as the result listener always does.
	 */
	public abstract Object[] handleEvent(Object source, Object data) throws AutoMedException;

}
