/*
 * An AutoMedException for persistence failures; PersistentDBController setup throws it, with the
 * cause, when the environment cannot open.
 */
package uk.ac.ic.doc.automed.util.persist;

import uk.ac.ic.doc.automed.AutoMedException;

public class PersistentDBException extends AutoMedException  {
	
	public PersistentDBException(String msg, Throwable t) {
		super(msg,t);
	}
	
	public PersistentDBException(String msg) {
		super(msg);
	}
	
}
