/*
 * Subtype of XMLSyntaxException whose only constructor passes its message to the parent class.
 */
package uk.ac.ic.doc.automed.xml;

public class IlegleXMLCharacterException extends XMLSyntaxException
{
	public IlegleXMLCharacterException(String msg)
	{
		super(msg);
	}
}
