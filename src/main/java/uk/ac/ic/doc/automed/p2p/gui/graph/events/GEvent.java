/*
 * Pairs a source object with an integer tag; the tag is fixed at construction, while the source
 * can be replaced.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.events;

public class GEvent {

	private Object gobject;
	private int eventTag;

	public GEvent(Object source, int eventTag) {
		this.gobject = source;
		this.eventTag = eventTag;
	}

	public Object getSource() {
		return this.gobject;
	}

	public int getTag() {
		return this.eventTag;
	}

	public void setSource(Object src) {
		gobject = src;
	}

}
