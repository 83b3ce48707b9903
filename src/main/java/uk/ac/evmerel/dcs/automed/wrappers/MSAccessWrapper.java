/*
 * Connects to a database through the JDBC-ODBC bridge driver and represents it as an SQL wrapper.
 * The static block registers the class for the "jdbc" protocol with the "jdbc:odbc:" URL prefix.
 * connect() opens the connection and stores it in con, and getJDBCConnection() hands back that
 * field, so metadata calls see whatever connect() last set. MSAccessWrapperFactory is the default
 * factory, and no DataSource path is provided.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

public class MSAccessWrapper extends BBKSQLWrapper {
	protected Connection con;

	static {
		// A missing bridge driver only prints a stack trace, so the registration below still runs.
		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		AutoMedWrapper.registerWrapper(MSAccessWrapper.class, Protocol.assertProtocol("jdbc"), "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:");
	}

	public MSAccessWrapper() {
	}

	public MSAccessWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	@Override
	protected void connect() throws DataSourceException {
		try {
			// The driver class is loaded by name from the driver field; a ClassNotFoundException
			// gets a classpath message, while any other failure is wrapped.
			Class.forName(driver).newInstance();
			con = DriverManager.getConnection(url, username, password);
		} catch (ClassNotFoundException cnfe) {
			throw new DataSourceException("Could not find the class for " + driver + "; please ensure your " + "CLASSPATH is set correctly");
		} catch (Exception e) {
			throw DataSourceException.newDataSourceException("Failed to connect to database", e);
		}
	}

	@Override
	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new MSAccessWrapperFactory();
	}

	@Override
	public String escapedSQLID(Object o) {
		String res = o.toString();
		// An identifier is quoted only when it has an upper-case letter, e.g. Orders becomes
		// "Orders" while orders stays bare.
		if (!res.toLowerCase().equals(res))
			return "\"" + res + "\"";
		return res;

	}

	public static AutoMedWrapper newAutoMedWrapperInstance(String username, String password, String driver, String url, String schemaName, AutoMedWrapperFactory awf)
			throws IntegrityException, DataSourceException {
		MSAccessWrapper wrapper = new MSAccessWrapper();
		wrapper.password = password;
		wrapper.username = username;
		wrapper.url = url;
		wrapper.driver = driver;
		wrapper.awf = awf;

		try {
			// A failure here is only logged, so the wrapper is still built without product
			// details.
			wrapper.getProductDetails(wrapper.getJDBCConnection());
		} catch (SQLException e) {
			System.err.println("[MSAccessWrapper] Unable to get product details");
			_logger.warning("[MSAccessWrapper] Unable to get product details");
		}

		wrapper.cacheWrapper();

		_logger.finest("[MSAccessWrapper] Cached wrapper.");

		// A missing schema throws, so no wrapper is returned and getPKInfoInWrapper never runs.
		if (Schema.exists(schemaName)) {
			wrapper.s = Schema.getKnownSchema(schemaName);
			_logger.finest("[MSAccessWrapper] Got schema.");
		} else
			throw new DataSourceException("Schema with name " + schemaName + " does not exist.");

		wrapper.getPKInfoInWrapper();
		_logger.finest("[MSAccessWrapper] Got PK info in wrapper.");

		return wrapper;

	}

	@Override
	protected DataSource getJDBCDataSource() {
		throw new NotImplementedException();
	}

	@Override
	protected Connection getJDBCConnection() throws SQLException {

		// This is null until connect() has assigned it.
		return con;

	}
}
