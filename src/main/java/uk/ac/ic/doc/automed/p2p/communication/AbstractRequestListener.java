/*
 * Base class that gives every RequestListener method an empty body, so a subclass overrides only
 * the callbacks it uses. Each method that returns a value returns null, and each void method
 * returns at once. None of them reads its arguments or throws.
 */
package uk.ac.ic.doc.automed.p2p.communication;

import java.io.OutputStream;
import java.net.InetAddress;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Empty base implementation of {@link RequestListener}
 * 
 * 
 */
public abstract class AbstractRequestListener implements RequestListener {
	
	public AbstractRequestListener() {}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#getRequestMessage()
	 */
	public AbstractMessage getRequestMessage() throws AutoMedException {
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#getResponseData()
	 */
	public byte[] getResponseData() {
		// MessagingService's request methods throw CommunicationException when the response data
		// is null, so a listener whose response they read has to override this.
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#getType()
	 */
	public String getType() {
		return null;
	}

	public void handleRequest() {
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#handleRequest(byte[], ResponseHandler)
	 */
	public byte[] handleRequest(byte[] dataReceived, ResponseHandler out) 
		throws CommunicationException 
	{
		// Null is returned without using out, so nothing is sent back through the ResponseHandler.
		return null;
	}


	public void handleRequest(byte[] dataReceived, OutputStream output) throws CommunicationException {
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#handleRequest(byte[])
	 */
	public void handleRequest(byte[] dataReceived) throws CommunicationException {
	}


	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#handleUDPRequest(byte[])
	 */
	public byte[] handleUDPRequest(byte[] dataReceived) throws CommunicationException {
		// The three UDP variants differ only in how the source is passed: none, a host name string
		// or an InetAddress. Overriding one leaves the others returning null, so each one a
		// subclass needs has to be overridden separately.
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#handleUDPRequest(java.lang.String, int, byte[])
	 */
	public byte[] handleUDPRequest(String srcHost, int srcPort, byte[] dataReceived)
			throws CommunicationException {
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.communication.RequestListener#handleUDPRequest(java.net.InetAddress, int, byte[])
	 */
	public byte[] handleUDPRequest(InetAddress srcHost, int srcPort, byte[] dataReceived)
			throws CommunicationException {
		return null;
	}

	

}
