package uk.ac.ic.doc.automed.wrappers.xsdomobject;

import java.util.ArrayList;

/**
 * An xs:complexType named like the elements of its type: its child elements and attributes,
 * and the attribute that is its key with the key's name.
 */
public class ComplexType extends XSDOMObject {

	/**
	 * Returned as is, not copied, by getChildren, so callers that add to the list change this
	 * type.
	 */
	private ArrayList children = new ArrayList();
	private ArrayList childAttributes = new ArrayList();
	private Attribute key;
	private String keyName;

	public ComplexType(String name) {
		// The name is also the type, so Document.getRootType finds this type by the type name an
		// element gives.
		super(name, name);
	}

	public void addChild(Element e) {
		children.add(e);
	}

	public ArrayList getChildren() {
		return children;
	}

	public void addChildAttribute(Attribute a) {
		childAttributes.add(a);
	}

	public ArrayList getChildAttributes() {
		return childAttributes;
	}

	/** Sets the key attribute (the name is the callers'). */
	public void seKey(Attribute key) {
		this.key = key;
	}

	public Attribute getKey() {
		return key;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyName() {
		return keyName;
	}
}
