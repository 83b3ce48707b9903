/*
 * Callback invoked with a peer event. It returns nothing and may throw a CommunicationException.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.util.EventListener;

import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;

public interface PeerEventListener extends EventListener
{
	public void performAction(PeerEvent peerEvt) throws CommunicationException;
}
