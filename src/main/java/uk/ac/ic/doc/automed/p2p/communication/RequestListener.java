/*
 * Contract for objects that process received bytes. TCPServer workers and TCPClient pass the data
 * with a ResponseHandler for replying, while the UDP forms return reply bytes directly and take
 * the remote endpoint as a host name or an address.
 */
package uk.ac.ic.doc.automed.p2p.communication;

import java.io.OutputStream;
import java.net.InetAddress;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

public interface RequestListener {
	/**
	 * SimpleMessageHandler implements this form by storing the bytes and returning null.
	 */
	byte[] handleRequest(byte[] request, ResponseHandler remoteHandler) throws CommunicationException;
	
	byte[] getResponseData();
	
	AbstractMessage getRequestMessage() throws AutoMedException;

	String getType();
	
	void handleRequest(byte[] request, OutputStream output) throws CommunicationException;
	
	void handleRequest(byte[] request) throws CommunicationException;
	
	byte[] handleUDPRequest(byte[] request) throws CommunicationException;
	
	byte[] handleUDPRequest(String remoteHost, int remotePort, byte[] request) throws CommunicationException;
	
	byte[] handleUDPRequest(InetAddress remoteAddress, int remotePort, byte[] request) throws CommunicationException;
}
