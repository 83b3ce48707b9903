package uk.ac.ic.doc.automed.editor;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * The second constructor builds a message holding the line number
 * and additional information regarding the exception.
 */
public class ConfigException extends AutoMedException
{
	public ConfigException( String msg )
	{
		super(msg);
	}

	public ConfigException(String msg1, int lineno, String msg2) 
	{
		// Example: ("Bad value", 12, "x") gives "Bad value at line number 12", a newline, two
		// spaces, then "x".
		super(msg1 + " at line number " + lineno + "\n  " + msg2);
	}
}
