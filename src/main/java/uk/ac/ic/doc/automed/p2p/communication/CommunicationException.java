package uk.ac.ic.doc.automed.p2p.communication;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when there is an error during the transmission of messages through the network.
 * It will be normally used by the lower layers.
 */
public class CommunicationException extends AutoMedException
{

	/**
	 * Constructor.
	 */
	public CommunicationException()
	{
		super();
	}


	/**
	 * Constructor.
	 * 
	 * @param message  The message containing the details of the error.
	 */
	public CommunicationException(String message)
	{
		super(message);
	}
	
	/**
	 * Wraps a java exception with an automed exception.
	 * @param cause the cause of the exception
	 */
	public CommunicationException(Throwable cause) {
	    // The message is left empty, so the detail comes from the cause.
	    super("",cause);
	}
	
	/**
	 * Wraps a java exception with an automed exception.
	 * @param message the error message 
	 * @param cause the cause of the exception
	 */
	public CommunicationException(String message, Throwable cause) {
	    super(message,cause);
	}
	

}
