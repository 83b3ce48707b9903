/*
 * Builds servers from a Properties set. Each method reads num_workers, buffer_size and time_out as
 * integers, then passes them with the port and listener to the TCP, UDP or multicast server
 * constructor.
 */
package uk.ac.ic.doc.automed.p2p.communication;

import java.util.Properties;

public class ServerFactory {
	public static AbstractServer getServerInstance(RequestListener handler, int serverPort, String protocol, Properties props) throws CommunicationException {
		AbstractServer serverObj = null;
		
		int numWorkers = new Integer(props.getProperty("num_workers")).intValue();
		int bufferSize = new Integer(props.getProperty("buffer_size")).intValue();
		int timeOut = new Integer(props.getProperty("time_out")).intValue();

		// Protocol names match case-insensitively, so "UDP" and "udp" both pick the UDP server.
		if (protocol.equalsIgnoreCase("tcp")) {
			try {
				serverObj = new TCPServer(serverPort, handler, timeOut, numWorkers, bufferSize);
			}
			catch (ClassCastException cce) {
				throw new CommunicationException("Failed to create TCP server because required properties are not found");
			}
			catch (NullPointerException npe) {
				throw new CommunicationException("Failed to create TCP server because required properties are not found");
			}
		}
		else if (protocol.equalsIgnoreCase("udp")) {
			serverObj = new UDPServer(serverPort, handler, timeOut, numWorkers, bufferSize);
		}
		else {
			throw new CommunicationException("Protocol " + protocol + " is not found");
		}
		return serverObj;
	}
	
	public static MulticastServer getMulticastHost(String groupAddress, RequestListener handler, int serverPort,
			Properties props) throws CommunicationException {
		// The MulticastServer constructor joins its group, so the returned host is already a
		// member.
		int numWorkers = new Integer(props.getProperty("num_workers")).intValue();
		int bufferSize = new Integer(props.getProperty("buffer_size")).intValue();
		int timeOut = new Integer(props.getProperty("time_out")).intValue();

		//multicast protocol is assumed to use UDP
		MulticastServer host = new MulticastServer(groupAddress, serverPort, handler, timeOut,
				numWorkers, bufferSize);
		return host;
	}
}
