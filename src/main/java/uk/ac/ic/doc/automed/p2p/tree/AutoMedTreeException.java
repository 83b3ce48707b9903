/*
 * Reports failures while handling the object tree, for example a cell that cannot be built. Each
 * constructor passes its message and cause unchanged to AutoMedException.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Signals exceptional situations occurrences dealing with tree
 */
public class AutoMedTreeException extends AutoMedException {

	public AutoMedTreeException() {
		super();
	}

	public AutoMedTreeException(String message) {
		super(message);
	}

	public AutoMedTreeException(Throwable cause) {
		super(cause);
	}

	public AutoMedTreeException(String message, Throwable cause) {
		super(message, cause);
	}

}
