package uk.ac.evmerel.dcs.automed.qproc.iql;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;

/**
 * An IQL function or construct applied to values of the wrong type.
 */
public class TypeException extends QProcException {

	/**
	 * A QProcException, so handlers of that also catch type errors.
	 */
	public TypeException(String msg) {
		super(msg);
	}

	public TypeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
