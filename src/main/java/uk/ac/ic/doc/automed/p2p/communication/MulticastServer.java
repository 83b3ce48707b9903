package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.queue.Queue;

/**
 * This class represents a multicast host. A multicast host 
 * is in fact a UDP server but it interacts with a specific multicast group.
 * 
 */
public class MulticastServer extends UDPServer {
	/**
	 * the host name of a multicast group that this multicast host 
	 * will communicate with
	 */
	private String _groupAddress;
	
	/**
	 * the multicast group's inet address
	 */
	private InetAddress _multiCastGroup;
	
	/**
	 * Constructs a multicast host
	 * 
	 * @param groupAddress the host address of the group that this multicast host
	 *        will communicate with
	 * @param serverPort the port that will accept multicast requests/messages
	 * @param handler the default multicast request handler
	 * @param timeOut the time out value in millisecs
	 * @param numWorkers the number of worker threads inside the server; multiple workers
	 *        can handle multiple concurrent requests at the same time
	 * @param bufferSize the size of internal buffer (in bytes) for reading requests
	 * 
	 * @throws CommunicationException
	 */
	public MulticastServer(String groupAddress, int serverPort, RequestListener handler, int timeOut,
		    int numWorkers, int bufferSize) 
	throws CommunicationException {
		// joinGroup() below throws unless serverSocket already exists, so the socket must be
		// created by the time this call returns.
		super(serverPort, handler, timeOut, numWorkers, bufferSize);
		try {
			// Accepts a host name or a literal address. An unknown host is reported without the
			// original exception as cause.
			_multiCastGroup = InetAddress.getByName(groupAddress);
		} catch (UnknownHostException uhe) {
			throw new CommunicationException("Failed to obtain host name for multicast group " + groupAddress);
		}
		// Both group fields are set before joinGroup(), which uses them for the join and for its
		// error messages.
		_groupAddress = groupAddress;
		joinGroup();
		if (Debugger.atSectionDebugLevel(3, 1)) {
			Logger.debug(this.getClass(),
					"<init>",
					"Created multicast host " + _multiCastGroup.getHostAddress()
							+ " at port " + getServerPort());
		}
	}
	
	/**
	 * Creates a multicast socket to listen for incoming requests
	 * 
	 * @throws CommunicationException
	 */
	protected void init() throws CommunicationException {
		try {
			// A port of 0 lets the system choose a free port.
			serverSocket = new MulticastSocket(getServerPort());
			serverSocket.setReceiveBufferSize(readBufferSize);
			//bind the multicast socket to the localhost interface
			((MulticastSocket)serverSocket).setInterface(InetAddress.getByName("localhost"));
			// If 0 was requested and the socket bound to, say, 49152, serverPort becomes 49152 so
			// that getServerPort() reports the real port.
			int actualPort = serverSocket.getLocalPort();
			if (getServerPort() != actualPort) {
				serverPort = actualPort;
			}
			if (Debugger.atSectionDebugLevel(3, 1)) {
				Logger.debug(this.getClass(),
						"<init>",
						"Created multicast socket at " + getServerPort());
			}
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to create server socket for port " + getServerPort(), ioe);
		}
		// A fresh queue is made only once the socket exists. A failure above leaves msgQueue
		// untouched.
		msgQueue = new Queue();
		initQueue();
	}
	
	/**
	 * Leave the associated multicast group
	 * 
	 * @throws CommunicationException
	 */
	public void leaveGroup() throws CommunicationException {
		try {
			// Does nothing when no socket has been created.
			if (serverSocket != null) {
				((MulticastSocket)serverSocket).leaveGroup(_multiCastGroup);
			}
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to leave multicast group " + _groupAddress + " due to " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Join the associated multicast group
	 * 
	 * @throws CommunicationException
	 */
	public void joinGroup() throws CommunicationException {
		try {
			// Reports a missing socket as a CommunicationException rather than a
			// NullPointerException from the cast below.
			if (serverSocket == null) {
				throw new CommunicationException("Failed to join multicast group " + _groupAddress + " due to: group socket is not initialised");
			}
			((MulticastSocket)serverSocket).joinGroup(_multiCastGroup);
			// Read back only for the debug message. It reports the interface chosen in init().
			InetAddress bindInf = ((MulticastSocket)serverSocket).getInterface();
			if (Debugger.atSectionDebugLevel(3, 1)) {
				Logger.debug("MulticastServer", "joinGroup()", "Joined to group " + _multiCastGroup.getHostAddress() + " using interface " + bindInf.getHostAddress());
			}
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to join multicast group " + _groupAddress + " due to " + ioe.getMessage(), ioe);
		}
	}
}
