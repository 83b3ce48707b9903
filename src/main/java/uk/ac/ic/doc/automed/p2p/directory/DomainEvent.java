/*
 * Wraps an inner event object together with its own source, so a domain-level event carries the
 * event that caused it.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.util.EventObject;

public class DomainEvent extends EventObject
{
	private EventObject _childEvent;

	public DomainEvent(EventObject childEvent, Object source)
	{
		super(source);
		_childEvent = childEvent;
	}
	
	public EventObject getChildEvent()
	{
		return _childEvent;
	}
}
