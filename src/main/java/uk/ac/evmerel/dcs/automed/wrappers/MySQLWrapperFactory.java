package uk.ac.evmerel.dcs.automed.wrappers;

import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Factory for MySQL/MariaDB sources: the tables of the database named in the url.
 */
public class MySQLWrapperFactory extends BBKSQLWrapperFactory {

	public MySQLWrapperFactory() {
	}

	@Override
	protected AutoMedWrapper newAutoMedWrapper() {
		return new MySQLWrapper();
	}

	/**
	 * The database of a url such as jdbc:mysql://host:3306/db?options.
	 */
	@Override
	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		String u = wrapper.getURL();
		int slash = u.indexOf('/', u.indexOf("//") + 2);
		if (slash < 0)
			return null;
		String db = u.substring(slash + 1);
		int q = db.indexOf('?');
		return q < 0 ? db : db.substring(0, q);
	}
}
