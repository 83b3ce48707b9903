/*
 * Checked XMLException subtype that XMLReader throws for stream and shutdown failures.
 */
package uk.ac.ic.doc.automed.xml;

public class XMLReaderException extends XMLException
{
	public XMLReaderException(String msg)
	{
		super(msg);
	}
}
