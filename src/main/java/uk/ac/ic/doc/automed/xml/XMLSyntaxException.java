package uk.ac.ic.doc.automed.xml;

/**
 * An invalid XML name, value or CDATA section.
 */
public class XMLSyntaxException extends XMLException {

	/**
	 * Callers catch this one type for bad names, bad values and bad CDATA alike.
	 */
	public XMLSyntaxException(String msg) {
		super(msg);
	}
}
