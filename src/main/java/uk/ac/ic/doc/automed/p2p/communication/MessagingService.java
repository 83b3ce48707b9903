package uk.ac.ic.doc.automed.p2p.communication;

import java.util.Map;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.ApplicationPropertyException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.AsynchThread;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**<p>Class to simplify the use of {@link AbstractServer}, {@link AbstractClient} and Threadable objects for 
 * message transmission</p>
 */

public class MessagingService
{
	/** The protocol used for communication */
	private String _protocol;
	/** Properties used to create ServerSocket and Socket APIs */
	private Properties _props;
	/**
	 * Handler instance created by this object
	 */
	private SimpleMessageHandler _simpleHandler;
	/** Id of the last created client. Can be used for debug purposes */
	private long _id;
	/** Counter of created client ids */
	private static int idCounter;

	/**
	 * The most recent client and thread created by doRequest. Each request replaces them.
	 */
	private AbstractClient _client = null;

	private Thread _clientThread = null;
	
	/**
	 * Constructor.
	 */
	public MessagingService(String protocol, Properties props)
	{
		_protocol = protocol;
		_props = props;
		// One handler serves every request from this instance; responses are read back from it
		// after each send.
		_simpleHandler = new SimpleMessageHandler();
	}
	
	/**
	 * Constructor.
	 */
	public MessagingService(Properties props)
	{
		try {
			_protocol = AppToolKit.getCommProtocol();
		}
		catch(ApplicationPropertyException ex) {
			// A missing protocol setting becomes an unchecked InconsistentException, so this
			// constructor declares no checked exception.
			throw new InconsistentException("Protocol attribute is not set");
		}
		_props = props;
		_simpleHandler = new SimpleMessageHandler();
	}
	
	/**
	 * Ids start at 1 and the counter is shared by all instances.
	 */
	protected long nextID()
	{
		//XXX: this is not synchronized
		return ++idCounter;
	}
	
	/**
	 * Sends a request to a remote peer.<br>
	 * <br>
	 * It will first check if a port is cached with reference to
	 * this peer, in which case this port will be used without checking 
	 * with the port registry.<br>
	 * <br>
	 * If the attempt to communicate with the peer's server fails, the 
	 * port is looked up again without the cache and the request is 
	 * resent on that port.
	 * 
	 * @param localPeer    - local peer
	 * @param requestMessage        - the request message
	 * @param remotePeerDesc - descriptor for remote peerAddress
	 * @return {@link AbstractMessage} The response message obtained form peer
	 * @throws {@link CommunicationException}
	 * @throws {@link AutoMedException}
	 */
	public AbstractMessage doSimpleAnonymousRequest(AutoMedPeer localPeer, AbstractMessage requestMessage, PeerProcessDescription remotePeerDesc)
		throws CommunicationException, AutoMedException
	{
		// The first attempt may use a cached port. If the send fails, the port is looked up again
		// by localPeer without the cache and the request is sent once more. Exceptions from that
		// second send propagate, and a non-positive port at either step ends in the
		// CommunicationException below.
		int port = getPeerPort(localPeer, remotePeerDesc, true);
		if ( port > 0 ) {
		    try {
		        return doSimpleAnonymousRequest(requestMessage, remotePeerDesc.getHost(), port);
		    } catch (AutoMedException ame) {
		        //retry with no cache
		        port = localPeer.getPeerPort(remotePeerDesc, false);
		        if ( port > 0 ) {
		            return doSimpleAnonymousRequest(requestMessage, remotePeerDesc.getHost(), port);
		        }
		    }
		}
		throw new CommunicationException("Could not reach peer "+remotePeerDesc.getName()+" at "+remotePeerDesc.getHost());
	}	

	public int getPeerPort(AutoMedPeer localPeer, PeerProcessDescription remotePeerDesc, boolean useCache) 
		throws CommunicationException, AutoMedException
	{
		//port of remote peer
		int port;
		//check for known peers
		port = localPeer.getKnownPeerPort(remotePeerDesc);
		// A cached port is used only when it is positive and useCache is set; otherwise the
		// registry is asked even if a cached port exists.
		if (port > 0) {
			if (useCache) {
				return port;
			}
		}
		//no cached, or we are not allowed to use cache
		//lets request port from registry
        AbstractMessage message = Util.getPortRequest(remotePeerDesc.getName());
        // The registry is asked on the remote peer's host at the application's registry port,
        // through the synchronous path.
        AbstractMessage reply = doSimpleAnonymousRequest(message, remotePeerDesc.getHost(), AppToolKit.getRegistryPort());
        // Only a "tell" reply carries a port. Any other performative, or no reply, yields -1.
        if ((reply != null) && reply.getPerformative().equals("tell"))
        {
            try
            {
                Map content = reply.getContent();
                String portStr = ((String)Util.getNotNullString(content, "port"));
                
                // A non-numeric port string raises NumberFormatException out of this method.
                port = Integer.parseInt(portStr);
                //remember port
                remotePeerDesc.setPort(port);
                // The port is stored on the descriptor and in the known-peer cache, so later calls
                // with useCache skip the registry.
                localPeer.addKnownPeer(remotePeerDesc, port);
            }
            catch(MalformedMessageException e)
            {
            	Logger.error(e);
    			port = -1;
            }
        } else if (reply != null) {			
			Logger.error("Got reply: "+reply.getPerformative()+", "+reply.getContext());
			port = -1;
		} else {
			Logger.error("Did not get a valid reply");
			port = -1;
		}
		return port;
	}
	

	public AbstractMessage doSimpleAnonymousAsyncRequest(AutoMedPeer localPeer, AbstractMessage requestMessage, PeerProcessDescription remotePeerDesc) 
		throws CommunicationException, AutoMedException 
	{
		int port = getPeerPort(localPeer, remotePeerDesc, true);
		if ( port > 0 ) {
		    try {
		        return doSimpleAnonymousAsyncRequest(requestMessage, remotePeerDesc.getHost(), port);
		    } catch (AutoMedException ame) {
		        //retry with no cache
		        port = localPeer.getPeerPort(remotePeerDesc, false);
		        if ( port > 0 ) {
		            return doSimpleAnonymousAsyncRequest(requestMessage, remotePeerDesc.getHost(), port);
		        }
		    }
		}
		throw new CommunicationException("Could not reach peer "+remotePeerDesc.getName()+" at "+remotePeerDesc.getHost());
	}
	
	/* Synchronous request that expects a response */
	public AbstractMessage doSimpleAnonymousRequest(AbstractMessage requestMessage, String remoteAddress, int remotePort)
		throws CommunicationException, AutoMedException 
	{
		boolean asynchronous = false;
		boolean ackExpected = true;
		
		if ( Debugger.atSectionDebugLevel(3, 8))
			Logger.debug("AutoMedMessagingHelper",
					"doSimpleAnonymousRequest()", "Sending "+_protocol+" request to "+remoteAddress+":"+remotePort);
		doSimpleRequest(requestMessage, remoteAddress, remotePort, _simpleHandler, asynchronous, ackExpected);
		
		// The response is read from the shared handler once the send returns. Null means nothing
		// arrived and becomes a CommunicationException.
		byte[] data = _simpleHandler.getResponseData();
		if (data == null)
			throw new CommunicationException("Expecting a response but none was received");
		return Util.getMessageFromBytes(data);
	}

	/* Asynchronous request that expects a response */
	public AbstractMessage doSimpleAnonymousAsyncRequest(AbstractMessage requestMessage,
			                     String remoteAddress, int remotePort)
				throws CommunicationException, AutoMedException 
	{
		boolean asynchronous = true;
		boolean ackExpected = true;
		
		if ( Debugger.atSectionDebugLevel(3, 8))
				Logger.debug("AutoMedMessagingHelper","doSimpleAnonymousAsyncRequest()", 
						"Sending "+_protocol+" request to "+remoteAddress+":"+remotePort);
		doSimpleRequest(requestMessage, remoteAddress, remotePort, _simpleHandler, asynchronous, ackExpected);
		// Same response check as the synchronous form.
		byte[] data = _simpleHandler.getResponseData();
		if (data == null)
			throw new CommunicationException("Expecting a response but none was received");
		return Util.getMessageFromBytes(data);
	}

	

	public void doStatelessRequest(AutoMedPeer localPeer, AbstractMessage requestMessage, PeerProcessDescription remotePeerDesc, boolean ackExpected) 
		throws CommunicationException, AutoMedException
	{
		int port = getPeerPort(localPeer, remotePeerDesc, true);
		// Stateless sends are synchronous, use one port lookup with no retry, and never read the
		// handler's response.
		boolean asynchronous = false;
		if ( Debugger.atSectionDebugLevel(3, 8))
			Logger.debug("MessagingService", "doStatelessRequest()", "Sending "+_protocol +" request (id:"+
					                                    requestMessage.getRequestId()+")");
		if ( port > 0 ) {
			try
			{
				doSimpleRequest(requestMessage, remotePeerDesc.getHost(), port, _simpleHandler, asynchronous, ackExpected);
			    return;
			}
			catch (AutoMedException ame) {
			    throw ame;
			}
		}
		throw new CommunicationException("Could not reach peer "+remotePeerDesc.getName()+" at "+remotePeerDesc.getHost());
	}
	  
	
	public void doStatelessRequest(AutoMedPeer localPeer, AbstractMessage requestMessage, PeerProcessDescription remotePeerDesc) 
		throws CommunicationException, AutoMedException
	{
		// By default no acknowledgement is expected.
		boolean ackExpected = false;
		doStatelessRequest(localPeer, requestMessage, remotePeerDesc, ackExpected);
	}

	
	/* Sends the request using a "switched" client */
	public void doSimpleRequest(AbstractMessage requestMessage, String remoteAddress, int remotePort,
            RequestListener responseHandler, boolean asynchronous, boolean ackExpected)
			throws CommunicationException, AutoMedException 
	{
		String type = "switched";
		// Sleep time only matters for dedicated clients, which this path never creates.
		int sleepTime = 0;
		doRequest(type, requestMessage, remoteAddress, remotePort, responseHandler, sleepTime, asynchronous, ackExpected);
	}

	
	/* Sends the request using a "switched" client with no response handler
	 * 
	 * Note: the value for ackExpected is false
	 * 
	 */
	public void doSimpleRequest(AbstractMessage requestMessage, String remoteAddress, int remotePort, boolean asynchronous)
			throws CommunicationException, AutoMedException 
	{
		String type = "switched";
		int sleepTime = 0;
		RequestListener responseHandler = null;
		boolean ackExpected = false;
		doRequest(type, requestMessage, remoteAddress, remotePort, responseHandler, sleepTime, asynchronous, ackExpected);
	}	
	
	
	public void doRequest(String type, AbstractMessage requestMessage, String remoteAddress, int remotePort,
			RequestListener responseHandler, int sleepTime,
			boolean asynchronous, boolean ackExpected) throws CommunicationException, AutoMedException
	{
			String protocol = _protocol;
			_id = nextID();
			// A new client is created for every request with no target; setDataToSend then
			// supplies host, port and payload.
			_client = ClientFactory.getClientInstance(responseHandler, protocol, _props);
			if ( Debugger.atSectionDebugLevel(3, 8))
					Logger.debug("AutoMedMessagingHelper", "doRequest()", " Creating a new "+protocol+" client "+_id);
			_client.setDataToSend(remoteAddress, remotePort, Util.getMessageBytes(requestMessage), ackExpected);
		   
			// Only "dedicated" and "switched" are handled, and any other type prepares the client
			// but sends nothing. Synchronous switched requests run runAction on the calling
			// thread.
			if ( type.equals("dedicated") ) 
			{
				_clientThread = new TimedThread(protocol.toUpperCase()+"Client ["+_id+"] type "+type, sleepTime, _client, true);
			}
			else if ( type.equals("switched") && asynchronous )
			{ 
				_clientThread = new AsynchThread(protocol.toUpperCase()+"Client ["+_id+"] type "+type,_client);
			}
			else if ( type.equals("switched") )
			{ 
				_client.runAction();
			}
	    
	}

	public void close()
	{
		if(_client != null)
		{
			// Clearing the data wakes a thread waiting on the client before the references are
			// dropped.
			_client.setDataToSend(null, 0, null, false);
			_client = null;
			_clientThread = null;
		}
	}
 
	public static TimedThread createDaemon(String id, String protocol, int port,
			RequestListener requestHandler, Properties props)
			throws CommunicationException, AutoMedException 
	{
		AbstractServer server = null;
		TimedThread serverThread = null;

	    server = ServerFactory.getServerInstance(requestHandler, port, protocol, props );
		serverThread = new TimedThread(protocol.toUpperCase()+"Server ["+id+"]", 0L, server, true);

		return serverThread;
	}

	@Override
	public Object clone()
	{
		// The clone keeps only the properties. The protocol is read again from the application
		// settings, so one passed to the two-argument constructor is not carried over, and no
		// client state is copied.
		MessagingService ms = new MessagingService(_props);
		return ms;
	}
	
}
