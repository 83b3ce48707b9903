/*
 * A listener that records the last received bytes without replying; getResponseData returns them,
 * or null before any request.
 */
package uk.ac.ic.doc.automed.p2p.communication;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class SimpleMessageHandler extends AbstractRequestListener {
	private byte[] _data;
	
	public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler) throws CommunicationException {
		//only keeps the received data; no response is sent
		if (Debugger.atSectionDebugLevel(3, 8)) {
			Logger.debug("SimpleMessageHandler", "handleRequest()", "handling response: \n" + new String(dataReceived));
		}
		// Each call overwrites the previous data.
		_data = dataReceived;
		return null;
	}
	
	public byte[] getResponseData() {
		return _data;
	}
}
