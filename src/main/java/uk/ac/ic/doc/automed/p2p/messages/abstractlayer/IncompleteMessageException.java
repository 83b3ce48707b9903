/*
 * Exception type derived from AutoMedException; each of its four constructors passes the optional
 * message and cause unchanged to the superclass.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import uk.ac.ic.doc.automed.AutoMedException;

public class IncompleteMessageException extends AutoMedException
{
	public IncompleteMessageException() 
	{
		super();
	}
	
	public IncompleteMessageException(String message) 
	{
		super(message);
	}
	
	public IncompleteMessageException(Throwable cause) 
	{
		super(cause);
	}
	
	public IncompleteMessageException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
