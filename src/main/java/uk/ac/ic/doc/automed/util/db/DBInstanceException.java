package uk.ac.ic.doc.automed.util.db;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * No database access could be set up; isCausedByConnectFailure() tells whether the connect
 * itself failed (the database is not running), as opposed to a missing driver.
 */
public class DBInstanceException extends AutoMedException {

	private final boolean connectFailure;

	/**
	 * connectFailure is false for a driver that cannot be loaded, true when the connect itself
	 * failed.
	 */
	public DBInstanceException(String msg, Throwable cause, boolean connectFailure) {
		super(msg, cause);
		this.connectFailure = connectFailure;
	}

	public boolean isCausedByConnectFailure() {
		return connectFailure;
	}
}
