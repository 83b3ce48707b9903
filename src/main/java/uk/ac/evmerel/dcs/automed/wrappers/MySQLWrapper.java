/*
 * Wraps a MySQL database for AutoMed. The static block loads the MySQL JDBC driver and registers
 * the class for the "jdbc" protocol with the "jdbc:mysql:" prefix. MySQLWrapperFactory is the
 * default factory, and IQL queries are parsed by the SQL-specific IQL parser.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.sql.IQLForSQLQueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

public class MySQLWrapper extends BBKSQLWrapper {

	static {
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Registration runs even when the driver class could not be loaded above.
		AutoMedWrapper.registerWrapper(MySQLWrapper.class, Protocol.assertProtocol("jdbc"), "com.mysql.jdbc.Driver", "jdbc:mysql:");
	}

	public MySQLWrapper() {
	}

	public MySQLWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	@Override
	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new MySQLWrapperFactory();
	}

	@Override
	public String escapedSQLID(Object o) {
		String res = o.toString();
		// Mixed-case names get MySQL backticks, e.g. Orders becomes `Orders`, while lower-case
		// names stay bare.
		if (!res.toLowerCase().equals(res))
			return "`" + res + "`";
		return res;

	}

	public static AutoMedWrapper newAutoMedWrapperInstance(String username, String password, String driver, String url, String schemaName, AutoMedWrapperFactory awf)
			throws IntegrityException, DataSourceException {
		MySQLWrapper wrapper = new MySQLWrapper();
		wrapper.password = password;
		wrapper.username = username;
		wrapper.url = url;
		wrapper.driver = driver;
		wrapper.awf = awf;

		try {
			// A failure to read product details is only logged, not fatal.
			wrapper.getProductDetails(wrapper.getJDBCConnection());
		} catch (SQLException e) {
			System.err.println("[MySQLWrapper] Unable to get product details");
			_logger.warning("[MySQLWrapper] Unable to get product details");
		}

		// The wrapper is cached before the schema check, so that happens even if the schema lookup
		// then throws.
		wrapper.cacheWrapper();

		_logger.finest("[MySQLWrapper] Cached wrapper.");

		if (Schema.exists(schemaName)) {
			wrapper.s = Schema.getKnownSchema(schemaName);
			_logger.finest("[MySQLWrapper] Got schema.");
		} else
			throw new DataSourceException("Schema with name " + schemaName + " does not exist.");

		wrapper.getPKInfoInWrapper();
		_logger.finest("[MySQLWrapper] Got PK info in wrapper.");

		return wrapper;

	}

	@Override
	public QueryParser getQueryParser(ASG query) {
		// The parser reads the query's printed IQL text, not the graph itself.
		Reader r = new BufferedReader(new StringReader(query.toString()));
		return new IQLForSQLQueryParser(r);
	}

}
