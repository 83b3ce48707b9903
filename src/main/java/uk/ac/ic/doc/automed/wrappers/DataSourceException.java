package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Failure while connecting to, reading or querying a wrapped data source.
 */
public class DataSourceException extends AutoMedException {

	public DataSourceException(String msg) {
		super(msg);
	}

	public DataSourceException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Same as the two-argument constructor. It returns the exception rather than throwing it.
	 */
	public static DataSourceException newDataSourceException(String msg, Throwable cause) {
		return new DataSourceException(msg, cause);
	}
}
