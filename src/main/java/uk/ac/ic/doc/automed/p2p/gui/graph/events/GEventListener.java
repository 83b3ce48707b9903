/*
 * Callback whose return value EventQueueManager collects as the event's result.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.events;

public interface GEventListener {

	public Object handleEvent(GEvent eventObject);
}
