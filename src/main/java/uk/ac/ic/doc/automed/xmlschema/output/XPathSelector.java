package uk.ac.ic.doc.automed.xmlschema.output;

/**
 * An xs:key or xs:keyref of an XML Schema: its name, the XPath selector and field, and for a
 * keyref the key it refers to.
 */
public class XPathSelector {

	/**
	 * The name of this key or keyref.
	 */
	private String keyName;
	private String selector;
	private String field;
	private String refers;

	public XPathSelector(String keyName, String selector, String field) {
		// A key has null for refers. Only a keyref names the key it refers to.
		this(keyName, selector, field, null);
	}

	public XPathSelector(String keyName, String selector, String field, String refers) {
		this.keyName = keyName;
		this.selector = selector;
		this.field = field;
		this.refers = refers;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getSelector() {
		return selector;
	}

	public String getField() {
		return field;
	}

	public String getRefers() {
		return refers;
	}
}
