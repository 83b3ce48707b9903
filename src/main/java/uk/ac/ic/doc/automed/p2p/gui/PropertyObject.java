package uk.ac.ic.doc.automed.p2p.gui;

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

	/**
	 * When this is false, the value cell in the popup table stays read-only.
	 */
	public boolean isEditable();
}
