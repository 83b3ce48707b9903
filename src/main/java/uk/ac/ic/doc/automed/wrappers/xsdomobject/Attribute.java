package uk.ac.ic.doc.automed.wrappers.xsdomobject;

/**
 * An xs:attribute: name, type, whether it is required and the key it refers to (null for
 * none).
 */
public class Attribute extends XSDOMObject {

	private boolean required;
	private String keyRef;

	/**
	 * Name and type go to XSDOMObject; required is fixed at construction.
	 */
	public Attribute(String name, String type, boolean required) {
		super(name, type);
		this.required = required;
	}

	public boolean getRequired() {
		return required;
	}

	public String getKeyRef() {
		return keyRef;
	}
}
