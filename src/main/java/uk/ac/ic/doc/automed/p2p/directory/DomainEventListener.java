/*
 * Callback for domain events that returns a result object and may fail with a
 * CommunicationException.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.util.EventListener;

import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;

public interface DomainEventListener extends EventListener
{
	public Object performAction(DomainEvent evt) throws CommunicationException;
}
