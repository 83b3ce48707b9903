/*
 * Exception for a failed query optimisation, built with a message and optionally the exception
 * that caused it.
 */
package uk.ac.ic.doc.automed.qproc.opti;

import uk.ac.ic.doc.automed.AutoMedException;

public class QueryOptimisationException extends AutoMedException {

	public QueryOptimisationException(String msg){
		super(msg);
	}
	
	public QueryOptimisationException(String msg, Exception e){
		super(msg,e);
	}
}
