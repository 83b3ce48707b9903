package uk.ac.ic.doc.automed;

/**
 * A model, schema, object, class or provider looked up by name or id does not exist.
 */
public class NotFoundException extends AutoMedException {

	public NotFoundException(String msg) {
		super(msg);
	}

	/**
	 * STR uses this form to keep the DSR or SQL failure behind a failed lookup or write.
	 */
	public NotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
