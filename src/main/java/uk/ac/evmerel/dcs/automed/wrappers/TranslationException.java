package uk.ac.evmerel.dcs.automed.wrappers;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;

/**
 * Thrown on an unrecoverable system error in query translation. 
 */
public class TranslationException extends QProcException {
	private static final long serialVersionUID = 1L;

	public TranslationException(String msg) {
		super(msg);
	}
	
	/**
	 * Accepts the underlying exception, but passes only the message to the superclass.
	 */
	public TranslationException(String msg, Exception e) {
		super(msg);
	}
}
