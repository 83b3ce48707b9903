package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Implementation of a UDP client.
 * 
 * <p>
 * A message shorter than {@link Constants#SIZE_THRESHOLD} travels in one datagram.
 * A longer one is split into packets of that size, followed by an
 * "end_of_fragmentation" message; the receiver joins the packets again.
 */
public class UDPClient extends AbstractClient {

	/**
	 * Creates a UDP client
	 * 
	 * @param serverHostName
	 * @param serverPort
	 * @param handler the listener that gets the reply
	 * @param props "time_out" (ms) bounds the wait for the reply
	 */
	public UDPClient(String serverHostName, int serverPort, RequestListener handler, Properties props) {
		super(serverHostName, serverPort, handler, props);
	}

	/**
	 * Sends the data to the address, split into fragments when it is too large for
	 * one datagram.
	 * 
	 * @throws CommunicationException
	 */
	public static void sendDatagram(DatagramSocket socket, byte[] data, InetAddress address, int port)
			throws CommunicationException {
		try {
			// Only a message strictly shorter than the threshold goes whole. One of exactly
			// SIZE_THRESHOLD bytes is fragmented, because the receiver treats a full-size datagram
			// as a fragment.
			if (data.length < Constants.SIZE_THRESHOLD) {
				socket.send(new DatagramPacket(data, data.length, address, port));
				return;
			}
			// Example: if the threshold were 1000, a 2500-byte message would go as 1000, 1000 and
			// 500 bytes, then the end message.
			for (int off = 0; off < data.length; off += Constants.SIZE_THRESHOLD) {
				int len = Math.min(Constants.SIZE_THRESHOLD, data.length - off);
				socket.send(new DatagramPacket(data, off, len, address, port));
				Thread.sleep(Constants.WAIT_NEXT_SEND);
			}
			// Needed even after a short last fragment. Once fragments have started, the receiver
			// completes the message only on this end message.
			byte[] end = Util.getMessageBytes(Util.getEndFragmentMessage());
			socket.send(new DatagramPacket(end, end.length, address, port));
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to send datagram to " + address + ":" + port, ioe);
		} catch (MalformedMessageException mme) {
			throw new CommunicationException("Failed to create end of fragmentation message", mme);
		} catch (InterruptedException ie) {
			throw new CommunicationException("Interrupted while sending fragments", ie);
		}
	}

	/**
	 * Starts or continues a message with one received datagram.
	 * 
	 * @param fragments the fragments received so far from the same sender, or null
	 * @param data the datagram
	 * @return true when the message is complete: either data is a whole message
	 *         (fragments null) or data ends the fragments
	 */
	static boolean isMessageComplete(Vector fragments, byte[] data) {
		// With no fragments pending, any datagram shorter than the threshold is a whole message,
		// and a full-size one starts fragments.
		if (fragments == null)
			return data.length < Constants.SIZE_THRESHOLD;
		// With fragments pending, a short datagram that is not the end message is the last
		// fragment and is kept.
		return data.length < Constants.SIZE_THRESHOLD && Util.isEndFragment(data);
	}

	/**
	 * Joins the fragments of a message.
	 */
	static byte[] assemble(Vector fragments) {
		// The end message is never added to the vector, so only payload bytes are counted and
		// joined.
		int size = 0;
		for (int i = 0; i < fragments.size(); i++)
			size += ((byte[]) fragments.get(i)).length;
		return Util.assemblePackets(fragments, size);
	}

	/**
	 * Receives one message, joining its fragments.
	 */
	private static byte[] receiveMessage(DatagramSocket socket) throws IOException {
		Vector fragments = null;
		// One buffer serves every receive. Each datagram is copied out, so a later receive cannot
		// overwrite kept fragments.
		byte[] buf = new byte[Constants.RCV_BUFFER_SIZE];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			if (isMessageComplete(fragments, data))
				return fragments == null ? data : assemble(fragments);
			if (fragments == null)
				fragments = new Vector();
			fragments.add(data);
		}
	}

	/**
	 * Sends the request and, when an acknowledgement is expected, hands the reply
	 * to the handler.
	 * 
	 * @throws AutoMedException
	 */
	public void runAction() throws AutoMedException {
		if (dataToSend == null) {
			if (Debugger.atSectionDebugLevel(3, 9))
				Logger.debug(this.getClass(), "runAction()", "No data to send");
			return;
		}
		DatagramSocket socket = null;
		try {
			int timeout = -1;
			if (props != null && props.getProperty("time_out") != null)
				timeout = Integer.parseInt(props.getProperty("time_out"));
			// A missing, zero or negative time_out falls back to CLIENT_SOCK_TIME_OUT. A
			// non-numeric one throws NumberFormatException.
			if (timeout <= 0)
				timeout = Constants.CLIENT_SOCK_TIME_OUT;
			socket = new DatagramSocket();
			// The timeout applies to each receive, so a fragmented reply may take longer in total.
			socket.setSoTimeout(timeout);
			InetAddress serverAddress = InetAddress.getByName(serverHostName);
			if (Debugger.atSectionDebugLevel(3, 9))
				Logger.debug(this.getClass(), "runAction()", "sending UDP message (size = " + dataToSend.length + ") to "
						+ serverHostName + ":" + serverPort);
			sendDatagram(socket, dataToSend, serverAddress, serverPort);
			// Without an acknowledgement the method returns right after sending and reads no
			// reply.
			if (ackExpected) {
				byte[] response = receiveMessage(socket);
				Map handlerElements = new HashMap();
				// The handler gets this socket, which is closed in the finally block once
				// handleRequest returns. Any answer must be sent from inside the handler.
				handlerElements.put(ResponseHandler.OUTPUT_SOCKET, socket);
				handlerElements.put(ResponseHandler.REMOTE_ADDRESS, serverAddress);
				handlerElements.put(ResponseHandler.REMOTE_PORT, serverPort + "");
				handlerElements.put(ResponseHandler.SRC_ADDRESS, socket.getLocalAddress());
				handler.handleRequest(response, new ResponseHandler("udp", handlerElements));
			}
		} catch (SocketTimeoutException sto) {
			// Must stay before the IOException catch, since SocketTimeoutException is an
			// IOException.
			throw new CommunicationException("Timed out waiting for server's acknowledgement", sto);
		} catch (IOException ioe) {
			throw new CommunicationException("Error running UDP socket on client", ioe);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	public void handleAction() {
		if (Debugger.atSectionDebugLevel(3, 6)) {
			Logger.debug(this.getClass(), "handleAction()", "Error in running thread " + this.getClass());
		}
	}
}
