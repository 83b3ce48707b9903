package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.util.Collection;

/**
 * An object that can be drawn and shown in the property editors: a label and a collection of
 * PropertyObjects.
 */
public interface GVisualisable {

	public String getLabel();


	/**
	 * The elements are PropertyObjects; this interface does not say whether the collection is
	 * live.
	 */
	public Collection getPropertyObjects();
}
