package uk.ac.ic.doc.automed.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hsqldb.server.Server;

/**
 * Starts and stops embedded (HSQLDB) databases. For a server URL (jdbc:hsqldb:hsql://host:port/name)
 * an HSQLDB server is started in this process on that port, serving the database from the file
 * "name" in the working directory. For a file or mem URL the database is opened in this process
 * and kept open by a connection of its own. stopEmbeddedDBs shuts down all that were started.
 */
public class DBToolKit {

	private static final String HSQL_PREFIX = "jdbc:hsqldb:";
	/**
	 * Everything started here is kept until stopEmbeddedDBs shuts it down.
	 */
	private static final List servers = new ArrayList();
	private static final List connections = new ArrayList();

	private DBToolKit() {
	}

	public static boolean isEmbeddedDB(String driver) {
		return driver != null && driver.startsWith("org.hsqldb.");
	}

	public static synchronized void startEmbeddedDB(String driver, String url) throws SQLException {
		// Only an org.hsqldb. driver with a jdbc:hsqldb: URL is accepted.
		if (!isEmbeddedDB(driver) || url == null || !url.startsWith(HSQL_PREFIX))
			throw new SQLException("Not an embedded database: " + driver + " " + url);
		String rest = url.substring(HSQL_PREFIX.length());
		if (rest.startsWith("hsql://")) {
			String hostPort = rest.substring("hsql://".length());
			int slash = hostPort.indexOf('/');
			String name = (slash < 0) ? "" : hostPort.substring(slash + 1);
			hostPort = (slash < 0) ? hostPort : hostPort.substring(0, slash);
			int colon = hostPort.indexOf(':');
			int semi = name.indexOf(';');
			if (semi >= 0)
				name = name.substring(0, semi);
			Server server = new Server();
			server.setDatabaseName(0, name);
			// With no name in the URL, the database files are named db.
			server.setDatabasePath(0, "file:" + (name.length() == 0 ? "db" : name));
			// Without a port in the URL the server keeps HSQLDB's default port.
			if (colon >= 0)
				server.setPort(Integer.parseInt(hostPort.substring(colon + 1)));
			server.setSilent(true);
			// Keeps the server's shutdown from ending this JVM.
			server.setNoSystemExit(true);
			server.start();
			servers.add(server);
		} else {
			// This connection keeps the in-process database open until stopEmbeddedDBs.
			Connection c = DriverManager.getConnection(url, "sa", "");
			connections.add(c);
		}
	}

	public static synchronized void stopEmbeddedDBs() throws SQLException {
		for (Iterator it = connections.iterator(); it.hasNext();) {
			Connection c = (Connection) it.next();
			if (!c.isClosed()) {
				// SHUTDOWN before close, so the database's files are closed cleanly; connections
				// go before servers.
				c.createStatement().execute("SHUTDOWN");
				c.close();
			}
		}
		connections.clear();
		for (Iterator it = servers.iterator(); it.hasNext();)
			((Server) it.next()).shutdown();
		servers.clear();
	}
}
