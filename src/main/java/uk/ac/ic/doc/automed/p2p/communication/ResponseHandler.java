/*
 * Sends a reply back over the transport that carried a request. The caller fills a map under the
 * key constants (a stream for tcp; a socket, address and port for udp), and serialiseOutput
 * dispatches on the protocol string. The getters read the same map, and ports are kept as decimal
 * strings and parsed on each read.
 */
package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class ResponseHandler {
	public static final String OUTPUT_STREAM = "output_stream";
	public static final String OUTPUT_SOCKET = "output_socket";
	public static final String REMOTE_ADDRESS = "remote_address";
	public static final String REMOTE_PORT = "remote_port";
	public static final String SRC_ADDRESS = "src_address";

	private Map _handlerElements;
	
	private String _protocol;
	
	public ResponseHandler(String protocol, Map handlerElements) {
		_handlerElements = handlerElements;
		_protocol = protocol;
	}
	
	public void serialiseOutput(AbstractMessage response) throws CommunicationException {
		// The protocol match is exact and case-sensitive, so a value such as "TCP" sends nothing
		// and raises no error.
		if (_protocol.equals("tcp")) {
			serialiseTCP(response);
		}
		else if (_protocol.equals("udp")) {
			serialiseUDP(response);
		}
	}

	public void serialiseUDPOutput(byte[] response) throws CommunicationException {
		serialiseUDP(response);
	}
	
	private void serialiseTCP(AbstractMessage response) throws CommunicationException {
		// The response is written to the caller's stream without closing it; in TCPServer the
		// worker closes the socket after the handler returns.
		Object outStreamObj = _handlerElements.get(OUTPUT_STREAM);
		if (Debugger.atSectionDebugLevel(3, 9)) {
			Logger.debug("ResponseHandler", "serialiseTCP()", "send TCP response:\n" + new String(response.getBytes()));
		}
		if (outStreamObj == null) {
			throw new CommunicationException("No output stream is specified to send response");
		}
		try {
			response.serialise((OutputStream)outStreamObj);
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to serialise response for message", ioe);
		}
	}
	
	/**
	 * Converts the message to bytes and delegates to the byte-array form, which does its own
	 * lookups and the send.
	 */
	private void serialiseUDP(AbstractMessage response) throws CommunicationException {
		Object dsockObj = _handlerElements.get(OUTPUT_SOCKET);
		InetAddress remoteAddress = (InetAddress) _handlerElements.get(REMOTE_ADDRESS);
		int remotePort = new Integer((String)_handlerElements.get(REMOTE_PORT)).intValue();
		byte[] responseBytes = response.getBytes();
		serialiseUDP(responseBytes);
	}
	
	private void serialiseUDP(byte[] response) throws CommunicationException {
		Object dsockObj = _handlerElements.get(OUTPUT_SOCKET);
		InetAddress remoteAddress = (InetAddress) _handlerElements.get(REMOTE_ADDRESS);
		// REMOTE_PORT must hold a numeric string; a missing or non-numeric value makes the Integer
		// constructor throw NumberFormatException before the socket check below.
		int remotePort = new Integer((String)_handlerElements.get(REMOTE_PORT)).intValue();
		if (dsockObj == null) {
			throw new CommunicationException("No datagram socket is specified to send response");
		}
		if (Debugger.atSectionDebugLevel(3, 9)) {
			Logger.debug("ResponseHandler", "serialiseUDP()", "send UDP response to " + remoteAddress + ":" + remotePort + "\n" + new String(response));
		}
		UDPClient.sendDatagram((DatagramSocket) dsockObj, response,
				remoteAddress, remotePort);
	}

	public InetAddress getSourceAddress() {
		return (InetAddress) _handlerElements.get(SRC_ADDRESS);
	}
	
	public String getRemoteAddress() {
		return ((InetAddress) _handlerElements.get(REMOTE_ADDRESS)).getHostAddress();
	}
	
	/**
	 * Parses the stored string, so "4321" gives 4321.
	 */
	public int getRemotePort() {
		return Integer.parseInt((String)_handlerElements.get(REMOTE_PORT));
	}
}
