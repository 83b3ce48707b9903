package uk.ac.ic.doc.automed.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Access to one database through one JDBC connection: run statements and queries, check for a
 * table, print a result, commit, and shut down (an HSQLDB database is shut down with SHUTDOWN so
 * that its files are closed cleanly).
 */
public class DBAccess {

	private final Connection conn;
	private final String driver;

	public DBAccess(Connection conn, String driver) {
		this.conn = conn;
		this.driver = driver;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			// The statement closes when the caller closes the returned ResultSet, so the caller
			// only has to close the result set.
			st.closeOnCompletion();
			return st.executeQuery(sql);
		} catch (SQLException e) {
			// No ResultSet reaches the caller on failure, so the statement must be closed here.
			st.close();
			throw e;
		}
	}

	public void executeStatement(String sql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			st.execute(sql);
		} finally {
			st.close();
		}
	}

	/** Whether the table exists, its name matched as given or in upper or lower case. */
	public boolean isTableExist(String name) throws SQLException {
		// Databases differ in the case they store unquoted names in. getTables takes a pattern, so
		// % or _ in the name match by pattern.
		String[] names = {name, name.toUpperCase(), name.toLowerCase()};
		for (int i = 0; i < names.length; i++) {
			ResultSet rs = conn.getMetaData().getTables(null, null, names[i], null);
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
			}
		}
		return false;
	}

	/** Prints the column names, then each row, tab-separated, to System.out. */
	public void printResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= n; i++)
			sb.append(i > 1 ? "\t" : "").append(md.getColumnName(i));
		System.out.println(sb);
		while (rs.next()) {
			sb.setLength(0);
			for (int i = 1; i <= n; i++)
				sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
			System.out.println(sb);
		}
		// rs is closed after its last row; the caller must not read it again.
		rs.close();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		// JDBC commit throws on an auto-commit connection, so it is only called when auto-commit
		// is off.
		if (!conn.getAutoCommit())
			conn.commit();
	}

	public void shutdown() throws SQLException {
		if (conn.isClosed())
			return;
		// SHUTDOWN is sent before close, so HSQLDB closes its files cleanly.
		if (DBToolKit.isEmbeddedDB(driver))
			executeStatement("SHUTDOWN");
		conn.close();
	}
}
