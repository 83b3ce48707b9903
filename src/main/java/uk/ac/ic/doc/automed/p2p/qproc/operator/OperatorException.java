package uk.ac.ic.doc.automed.p2p.qproc.operator;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Exception class for operator processing
 */
public class OperatorException extends AutoMedException{
	
	/**
	 * Creates an OperatorException with the specified message and an exception
	 * as cause
	 *
	 * @param message the message describing the exception
	 * @param t connected exception
	 */
	public OperatorException(String message, Throwable t){
		// Keeps t as the cause so the underlying failure is reported with this exception.
		super(message, t);
	}
	
	/**
	 * Creates an OperatorException with the specific message
	 *
	 *@param message the message describing the exception
	 */
	public OperatorException(String message){
	   super(message);
	}

}
