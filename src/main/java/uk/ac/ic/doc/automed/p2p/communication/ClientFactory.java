package uk.ac.ic.doc.automed.p2p.communication;

import java.util.Properties;

/**
 * Factory class that creates and returns client's objects.<br>Currently only {@link AbstractClient}
 * clients are supported: TCPClient and UDPClient.
 * 
 */
public class ClientFactory
{
	/**
	 * 
	 * @param handler      - the request handler instance
	 * @param remoteAddress - the host name or IP where the messages should be sent
	 * @param remotePort    - sending port
	 * @param protocol     - the adaptor protocol to use
	 * @param props        - adaptor properties
	 * @return the client instance
	 * @throws CommunicationException
	 */
	public static AbstractClient getClientInstance(RequestListener handler, String remoteAddress, int remotePort, String protocol, Properties props)
		throws CommunicationException
	{
		AbstractClient clientObj = null;
		
		// The protocol name is matched case-insensitively; a null protocol throws
		// NullPointerException here.
		if ( protocol.equalsIgnoreCase("tcp") ) 
		{
			// TCP needs a buffer_size property. If it is missing or not an integer,
			// NumberFormatException is thrown. UDP does not read it.
			int bufferSize = new Integer(props.getProperty("buffer_size")).intValue();
			clientObj = new TCPClient(remoteAddress, remotePort, handler, bufferSize, props);
		} 
		else if ( protocol.equalsIgnoreCase("udp") ) 
		{
			clientObj = new UDPClient(remoteAddress, remotePort, handler, props);
		}
		else 
		{
			throw new CommunicationException("Protocol " + protocol + " not found ");
		}
		
		return clientObj;
	}
	
	/**
	 * Creates a client with no remote address set.
	 * 
	 * @param handler      - the request handler instance
	 * @param protocol     - the adaptor protocol to use
	 * @param props        - adaptor properties
	 * @return the client instance
	 * @throws CommunicationException
	 */
	public static AbstractClient getClientInstance(RequestListener handler, String protocol, Properties props)
		throws CommunicationException
	{	
		// Host null and port 0 leave the target for setDataToSend to fill in.
		return getClientInstance(handler, null, 0, protocol, props);
	}
	
}
