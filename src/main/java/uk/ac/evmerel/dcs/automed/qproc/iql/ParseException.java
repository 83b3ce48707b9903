package uk.ac.evmerel.dcs.automed.qproc.iql;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * IQL text that cannot be parsed. Not a QProcException: callers catch the two apart.
 */
public class ParseException extends AutoMedException {

	public ParseException(String msg) {
		super(msg);
	}

	/**
	 * The cause is kept so the failure that stopped parsing is reported with it.
	 */
	public ParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
