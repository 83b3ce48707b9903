/*
 * Checked base exception for this package, built only from a message string.
 */
package uk.ac.ic.doc.automed.xml;

public class XMLException extends Exception
{
	public XMLException(String msg)
	{
		super(msg);
	}
}
