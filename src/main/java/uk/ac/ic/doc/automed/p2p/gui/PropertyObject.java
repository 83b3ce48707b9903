package uk.ac.ic.doc.automed.p2p.gui;

import uk.ac.ic.doc.automed.p2p.gui.graph.GVisualisable;

/**
 * A named property of a shape, a canvas or a model, as shown in the property editors.
 */
public interface PropertyObject {

	public String getName();

	public Object getValue();

	/**
	 * Has no effect when the property is not editable.
	 */
	public void setValue(Object newValue);

	public boolean isEditable();

	/**
	 * @return the values the editor offers, or null for free text
	 */
	public Object[] getAllowedValues();

	public Object[] handleEvent(GVisualisable source, Object data);
}
