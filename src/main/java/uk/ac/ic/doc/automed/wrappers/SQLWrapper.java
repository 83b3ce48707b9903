package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.reps.AccessMethod;

/**
 * Base of the wrappers that present their source as a relational schema of the sql model
 * (SQLWrapperFactory).
 */
public abstract class SQLWrapper extends AutoMedWrapper {

	/**
	 * For subclasses created without an access method.
	 */
	protected SQLWrapper() {
	}

	public SQLWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}
}
