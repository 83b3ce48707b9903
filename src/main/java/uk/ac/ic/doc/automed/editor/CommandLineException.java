package uk.ac.ic.doc.automed.editor;

/**
 * Extends Exception's functionality.
 * 
 */
public class CommandLineException extends Exception {
	/**
	 * Constructor.
	 * @param s String message to return to interpreter.
	 */
	public CommandLineException(String s) {
		// processCommands prints only this message, with no stack trace.
		super(s);
	}

}
