/*
 * Graph exception that hands its message, and optionally a cause, straight to AutoMedException's
 * constructors.
 */
package uk.ac.ic.doc.automed.util.graph.impl;

import uk.ac.ic.doc.automed.AutoMedException;

public class GraphException extends AutoMedException
{
	public GraphException(String msg, Throwable t)
	{
		super(msg,t);
	}
	
	public GraphException(String msg)
	{
		super(msg);
	}
}
