package uk.ac.ic.doc.automed.p2p.gui.graph.events;

/**
 * Receives an event with the result its application listeners produced.
 */
public interface GEventReceiver {

	public void processResult(GEvent eventObject, Object result);

}
