/*
 * Exercises two HSQLDB file databases through DBAccess. initialiseDB opens both databases and
 * makes sure each has sample_table. On every pass of a console loop it inserts rows into both
 * tables and prints their contents, repeating while the user answers Y. After the loop both
 * connections are shut down, and main then drops sample_table from the first database through a
 * fresh connection.
 */
package uk.ac.ic.doc.automed.tests.p2p;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.util.db.DBAccess;
import uk.ac.ic.doc.automed.util.db.DBAccessFactory;

public class TestDBProcess {
	
	/**
	 * Base JDBC URL; the database names automed and automed1 are appended to it.
	 */
	private String dbPath = "jdbc:hsqldb:file:/data/temp/";
	
	
	public void initialiseDB() throws Exception {

		DBAccess db = null;
		DBAccess db1 = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		
		try {
			db = DBAccessFactory.getDBAccessInstance("org.hsqldb.jdbcDriver", dbPath + "automed", "sa", "", null);
			db.setAutoCommit(true);
			
			// Auto-commit is set only on the first connection.
			db1 = DBAccessFactory.getDBAccessInstance("org.hsqldb.jdbcDriver", dbPath + "automed1", "sa", "", null);
		} catch (Exception ex1) {
			ex1.printStackTrace();
			return;
		}
		
		
		
		// Each pass adds to the rows already there: after two passes on empty tables, db holds ten
		// rows (num_col 100 to 104 twice) and db1 a hundred.
		do {
		
			try {
				String tableName = "sample_table";
				
				if(db.isTableExist(tableName)==false) {
					db.executeStatement("CREATE TABLE sample_table ( id INTEGER IDENTITY, str_col VARCHAR(256), num_col INTEGER)");
				}
				
				if(db1.isTableExist(tableName)==false) {
					db1.executeStatement("CREATE CACHED TABLE sample_table ( id INTEGER IDENTITY, str_col VARCHAR(256), num_col INTEGER)");
				}
			} catch (SQLException ex2) {
				ex2.printStackTrace();
				
			}
			
			try {
				int i = 0;
				
				for(i=0; i< 5;i++)
					db.executeStatement("INSERT INTO sample_table(str_col,num_col) VALUES('Ford', " + (100 + i) + ")");
				
				for (i = 0; i< 50; i++)
					db1.executeStatement("INSERT INTO sample_table(str_col,num_col) VALUES('Ford_1', " + (1000 + i) + ")");
				
				System.out.println("Test query on db");
				db.printResultSet(db.executeQuery("SELECT * FROM sample_table"));
				
				System.out.println("Test query on db1");
				db1.printResultSet(db1.executeQuery("SELECT * FROM sample_table"));
				
			} catch (SQLException ex3) {
				ex3.printStackTrace();
			} 
			
			
			// Any answer other than Y, ignoring case and surrounding spaces, ends the loop.
			System.out.println("\nContinue...[Y/*]?\n\n");
			
		} while (br.readLine().trim().equalsIgnoreCase("Y"));
		
		
		
		

		try {
			if(db!=null)
				db.shutdown();
			
			if(db1 != null)
				db1.shutdown();
			
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			
		}
	}

	
	
	
	/**
	 * Opens its own connection to the automed database and drops the named table only if it is
	 * present.
	 */
	public void dropTable(String name) throws SQLException {
		DBAccess db = null;
		
		try {
			db = DBAccessFactory.getDBAccessInstance("org.hsqldb.jdbcDriver", dbPath + "automed", "sa", "", null);
		} catch (Exception ex1) {
			ex1.printStackTrace();
			return;
		}
		
		if(db.isTableExist(name)) {
			db.executeStatement("drop table " + name);
			System.out.println("Dropped table " + name);
		} else {
			System.out.println("Table " + name + " not exists");
		}
	
		
	}
	

	public static void main(String[] args) throws Exception {
		TestDBProcess dbp = new TestDBProcess();
		dbp.initialiseDB();
		dbp.dropTable("sample_table");
		
	}
}
