package uk.ac.evmerel.dcs.automed.qproc;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Failure while processing an IQL query (reformulation, optimisation, evaluation, wrappers).
 */
public class QProcException extends AutoMedException {

	public QProcException(String msg) {
		super(msg);
	}

	public QProcException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
