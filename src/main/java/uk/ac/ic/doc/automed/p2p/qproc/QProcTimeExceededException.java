/*
 * Subclasses QProcException with constructors that pass a message, and optionally an Exception or
 * Error cause, unchanged to the superclass.
 */
package uk.ac.ic.doc.automed.p2p.qproc;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;

public class QProcTimeExceededException extends QProcException
{
	public QProcTimeExceededException(String msg)
	{
		super(msg);
	}
	
	public QProcTimeExceededException(String msg, Exception e)
	{
		super(msg,e);
	}
	
	/**
	 * A separate Error overload lets callers wrap an Error as the cause, not only an Exception.
	 */
	public QProcTimeExceededException(String msg, Error e)
	{
		super(msg,e);
	}

}
