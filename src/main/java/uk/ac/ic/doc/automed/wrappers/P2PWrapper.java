package uk.ac.ic.doc.automed.wrappers;

/**
 * Wrapper whose source is another peer. P2PQueryProcessor names this class in the $wrapper
 * calls of the sub-queries it hands to other peers, whose own query processors answer them.
 */
public abstract class P2PWrapper extends AutoMedWrapper {

	/**
	 * Takes no access method. Subclasses decide how the peer is reached.
	 */
	protected P2PWrapper() {
	}
}
