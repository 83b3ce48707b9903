package uk.ac.ic.doc.automed.p2p.communication;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.Threadable;

/**
 * Abstract implementation of a {@link Threadable} server.
 * This class is used as a generic server.
 * 
 */
public abstract class AbstractServer implements Threadable
{
	private String serverHostName;
	
	protected int serverPort;
	
	private RequestListener handler;
	
	protected boolean isReady;
	
	/**
	 * Read buffer size
	 * 
	 * */
	protected int readBufferSize;
	
	/**
	 * The default timeout for a receive operation
	 * 
	 * */
	protected int timeOut;
	
	/**
	 * The number of workers to use
	 * 
	 * */
	protected int numWorkers;


	/*
	 * constructors
	 */
	/**
	 * @param serverPort
	 * @param handler
	 */
	public AbstractServer(int serverPort, RequestListener handler)
	{
		this.serverPort = serverPort;
		this.handler = handler;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}

	/**
	 * Gets the handler's instance 
	 * 
	 * @return handlers object.
	 */
	public RequestListener getHandler()
	{
		return handler;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.util.thread.Threadable#getReadyState()
	 */
	public boolean getReadyState()
	{
		// False until a subclass calls setReadyState(true).
		return isReady;
	}
	
	protected void setReadyState(boolean state)
	{
		if ( Debugger.atSectionDebugLevel(3, 10) )
			Logger.debug("AbstractServer", "setReadyState()", "Setting state from " + isReady + " to " + state);
		// Unlike AbstractClient, the state is stored here, after the log has printed the previous
		// value.
		isReady = state;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.util.thread.Threadable#runAction()
	 */
	public abstract void runAction() throws AutoMedException;

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.util.thread.Threadable#handleAction()
	 */
	public abstract void handleAction();
}
