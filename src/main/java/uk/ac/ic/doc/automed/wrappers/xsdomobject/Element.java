package uk.ac.ic.doc.automed.wrappers.xsdomobject;

/**
 * An xs:element: name, type, minOccurs and maxOccurs ("1" unless set) and the key it
 * refers to (null for none).
 */
public class Element extends XSDOMObject {

	/**
	 * The bounds are kept as the strings written in the schema. Both default to "1", as in XML
	 * Schema.
	 */
	private String minOccurs = "1";
	private String maxOccurs = "1";
	/**
	 * Null means the element refers to no key.
	 */
	private String keyRef;

	public Element(String name, String type) {
		super(name, type);
	}

	public Element(String name, String type, String minOccurs, String maxOccurs) {
		super(name, type);
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	public String getMinOccurs() {
		return minOccurs;
	}

	public void setMinOccurs(String minOccurs) {
		this.minOccurs = minOccurs;
	}

	public String getMaxOccurs() {
		return maxOccurs;
	}

	public void setMaxOccurs(String maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	public String getKeyRef() {
		return keyRef;
	}
}
