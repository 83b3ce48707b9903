/*
 * Runs DBAccess against HSQLDB. A file database is created, filled, shut down and reopened to
 * check the rows are still there. A child JVM then drops the table and exits without SHUTDOWN, to
 * check that the drop is still seen afterwards. The second test checks that DBInstanceException
 * tells a missing driver apart from a refused connection, and that an embedded server started on
 * the url lets connections succeed until stopEmbeddedDBs.
 */
package uk.ac.ic.doc.automed.util.db;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.P2PNetworkTest;

public class DBAccessTest {

	private static final String DRIVER = "org.hsqldb.jdbcDriver";

	@Test
	public void createsInsertsQueriesAndDropsInAFileDatabase() throws Exception {
		File dir = Files.createTempDirectory("hsql").toFile();
		String url = "jdbc:hsqldb:file:" + dir.getPath() + "/db";
		DBAccess db = DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
		db.setAutoCommit(true);
		assertFalse(db.isTableExist("sample_table"));
		db.executeStatement("CREATE CACHED TABLE sample_table ( id INTEGER IDENTITY, str_col VARCHAR(256), num_col INTEGER)");
		assertTrue(db.isTableExist("sample_table"));
		for (int i = 0; i < 3; i++)
			db.executeStatement("INSERT INTO sample_table(str_col,num_col) VALUES('Ford', " + (100 + i) + ")");
		// The database is shut down before it is opened again, so the query below reads what was
		// written to the files.
		db.shutdown();

		db = DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
		ResultSet rs = db.executeQuery("SELECT SUM(num_col), COUNT(*) FROM sample_table");
		assertTrue(rs.next());
		assertEquals(303, rs.getInt(1));
		assertEquals(3, rs.getInt(2));
		db.shutdown();
		// a drop in a JVM that ends without SHUTDOWN is still there in the next run
		Process p = P2PNetworkTest.startJvm(DropAndExit.class, url);
		// Exit code 0 means the child got as far as System.exit after the drop.
		assertEquals(0, p.waitFor());
		db = DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
		assertFalse(db.isTableExist("sample_table"));
		db.shutdown();
	}

	/** Drops sample_table in the database of the url and ends the JVM at once. */
	public static class DropAndExit {
		public static void main(String[] args) throws Exception {
			DBAccessFactory.getDBAccessInstance(DRIVER, args[0], "sa", "", null).executeStatement("drop table sample_table");
			System.out.println("ready");
			// System.exit ends the JVM without shutting the database down, which is the case the
			// drop check depends on.
			System.exit(0);
		}
	}

	@Test
	public void startsAnEmbeddedServerWhenTheConnectionFails() throws Exception {
		try {
			DBAccessFactory.getDBAccessInstance("no.such.Driver", "jdbc:x:y", "sa", "", null);
			fail();
		} catch (DBInstanceException e) {
			assertFalse(e.isCausedByConnectFailure());
		}
		// Binding port 0 gets a free port from the system, and closing the socket leaves nothing
		// listening there, so the next connect fails with a connect failure.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// The alias follows the port, so each run gets its own database name and file prefix.
		String alias = "dbaccesstest" + port;
		String url = "jdbc:hsqldb:hsql://localhost:" + port + "/" + alias;
		try {
			DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
			fail();
		} catch (DBInstanceException e) {
			assertTrue(e.isCausedByConnectFailure());
		}
		assertTrue(DBToolKit.isEmbeddedDB(DRIVER));
		DBToolKit.startEmbeddedDB(DRIVER, url);
		try {
			DBAccess db = DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
			db.executeStatement("CREATE TABLE t (a INTEGER)");
			assertTrue(db.isTableExist("T"));
		} finally {
			DBToolKit.stopEmbeddedDBs();
			// Removes the files in the working directory whose names start with the alias, which
			// the embedded database wrote.
			File[] files = new File(".").listFiles();
			for (int i = 0; i < files.length; i++)
				if (files[i].getName().startsWith(alias))
					files[i].delete();
		}
		try {
			DBAccessFactory.getDBAccessInstance(DRIVER, url, "sa", "", null);
			fail("the server is stopped");
		} catch (DBInstanceException e) {
			assertTrue(e.isCausedByConnectFailure());
		}
	}
}
