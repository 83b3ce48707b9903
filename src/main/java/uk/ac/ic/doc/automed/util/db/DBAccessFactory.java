package uk.ac.ic.doc.automed.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens database connections. Of the given properties, "AutoCommit" (true or false) is set on the
 * connection and "WriteDelay" is handed to HSQLDB as hsqldb.write_delay (false when not given);
 * the others go to the driver.
 */
public class DBAccessFactory {

	private DBAccessFactory() {
	}

	/**
	 * @throws DBInstanceException when the driver cannot be loaded, or (isCausedByConnectFailure)
	 *         when the connection fails
	 */
	public static DBAccess getDBAccessInstance(String driver, String url, String user, String password,
			Properties props) throws DBInstanceException {
		try {
			// Loading the driver class registers it with DriverManager.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new DBInstanceException("Cannot load database driver " + driver, e, false);
		}
		// A copy, so removing AutoCommit and WriteDelay leaves the caller's properties unchanged.
		Properties p = new Properties();
		if (props != null)
			p.putAll(props);
		String autoCommit = (String) p.remove("AutoCommit");
		String writeDelay = (String) p.remove("WriteDelay");
		// unless asked otherwise, an embedded database writes each statement to its log before
		// it returns, so what is done survives a JVM that ends without SHUTDOWN
		if (writeDelay == null && DBToolKit.isEmbeddedDB(driver))
			writeDelay = "false";
		if (writeDelay != null)
			p.setProperty("hsqldb.write_delay", writeDelay);
		// The user and password arguments override any given in props.
		if (user != null)
			p.setProperty("user", user);
		if (password != null)
			p.setProperty("password", password);
		try {
			Connection conn = DriverManager.getConnection(url, p);
			if (autoCommit != null)
				conn.setAutoCommit(Boolean.valueOf(autoCommit.trim()).booleanValue());
			return new DBAccess(conn, driver);
		} catch (SQLException e) {
			// true marks a connect failure, so callers can tell it from a missing driver.
			throw new DBInstanceException("Cannot connect to " + url + ": " + e.getMessage(), e, true);
		}
	}
}
