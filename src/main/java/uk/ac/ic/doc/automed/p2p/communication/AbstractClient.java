package uk.ac.ic.doc.automed.p2p.communication;

import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.Threadable;

/**
 * This class is an abstraction of a client.
 * It is used as a provider for required features. 
 * The function runAction() is the one that will be called by the thread manager to send a message.
 * The function handleAction() allows to handle the response from the server.
 * 
 */
public abstract class AbstractClient implements Threadable
{
	
	protected String serverHostName;
	protected int serverPort;
	protected RequestListener handler;
	protected byte[] dataToSend;
	protected boolean ackExpected;
	protected Properties props;
	
	protected boolean isReady;

	
	/*
	 * constructors
	 */
	/**
	 * @param handler
	 */
	public AbstractClient(RequestListener handler)
	{
		// No target host, port or payload yet; setDataToSend must supply them before a send.
		this(null, 0, handler, null, null);
	}
		
	/**
	 * @param serverHostName
	 * @param serverPort
	 * @param handler
	 * @param props
	 */
	public AbstractClient(String serverHostName, int serverPort, RequestListener handler, Properties props){
		this(serverHostName, serverPort, handler, null, props);
	}
		
	/**
	 * @param serverHostName
	 * @param serverPort
	 * @param handler
	 * @param dataToSend
	 * @param props
	 */
	public AbstractClient(String serverHostName, int serverPort, RequestListener handler,
			byte[] dataToSend, Properties props)
	{
		this.serverHostName = serverHostName;
		this.serverPort = serverPort;
		this.handler = handler;
		this.dataToSend = dataToSend;
		// An acknowledgement counts as expected until setDataToSend overrides it.
		this.ackExpected = true;
		this.props = props;
	}
	
	/*
	 * other functions 
	 */
	
	/** sets the data to send and wakes up a waiting thread
	 * @param dataToSend 
	 * */
	public synchronized void setDataToSend(String serverHostName, int serverPort, byte[] dataToSend, boolean ackExpected)
	{
		this.serverHostName = serverHostName;
		this.serverPort = serverPort;
		this.dataToSend = dataToSend;
		this.ackExpected = ackExpected;
		this.notify();
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.util.thread.Threadable#getReadyState()
	 */
	public boolean getReadyState()
	{
		return true;
	}
	
	/**
	 * Logs the requested state change; the stored state is not updated.
	 */
	protected void setReadyState(boolean state)
	{
		if ( Debugger.atSectionDebugLevel(3, 10) )
			Logger.debug("AbstractClient", "setReadyState()", "Setting state from " + isReady + " to " + state);
	}
	
	/**
	 * Gets the handler's instance 
	 * 
	 * @return handlers object.
	 */
	public RequestListener getHandlerObject()
	{
		return handler;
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
