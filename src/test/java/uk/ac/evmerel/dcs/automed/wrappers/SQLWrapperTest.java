/*
 * Sets up tables in local PostgreSQL and MariaDB servers over JDBC, wraps them with the SQL
 * wrapper factories and checks the schema objects and IQL answers the wrappers give. The helpers
 * are shared: createTables fills dept and emp, wrap retracts any schema of the same name and sets
 * the model features before it selects a wrapper, and query runs IQL at the source and returns the
 * result as text. OWLLiteWrapperTest also uses query.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.modelmanagement.BBKSQLModelDef;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

/**
 * Wraps a small PostgreSQL and a small MariaDB database into schemas and queries them with IQL.
 */
public class SQLWrapperTest {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static final String MY = "jdbc:mysql://127.0.0.1:3306/";

	/** dept(id, name) and emp(id, name, salary, dept -> dept) with three employees. */
	static void createTables(Connection c) throws Exception {
		Statement st = c.createStatement();
		// emp is dropped before dept because emp's dept column references dept; the other order
		// fails while emp exists.
		st.executeUpdate("DROP TABLE IF EXISTS emp");
		st.executeUpdate("DROP TABLE IF EXISTS dept");
		st.executeUpdate("CREATE TABLE dept (id INTEGER PRIMARY KEY, name VARCHAR(20))");
		st.executeUpdate("CREATE TABLE emp (id INTEGER PRIMARY KEY, name VARCHAR(20), salary INTEGER,"
				+ " dept INTEGER REFERENCES dept(id))");
		// Two departments and three employees: Ann in Sales with 3000, and Bob with 1200 and Cy
		// with 2500 in Research. The expected answers in the tests follow from these rows.
		st.executeUpdate("INSERT INTO dept VALUES (1, 'Sales'), (2, 'Research')");
		st.executeUpdate("INSERT INTO emp VALUES (1, 'Ann', 3000, 1), (2, 'Bob', 1200, 2), (3, 'Cy', 2500, 2)");
		st.close();
	}

	/** A connection to the PostgreSQL database db of this machine, which is created when missing. */
	public static Connection postgres(String db) throws Exception {
		// The check runs over a connection to the database postgres, because a connection needs a
		// database that already exists.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			PreparedStatement p = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?");
			p.setString(1, db);
			// The new name goes into the statement text, since CREATE DATABASE takes no bind
			// parameter; only the existence check uses the prepared value.
			if (!p.executeQuery().next())
				c.createStatement().executeUpdate("CREATE DATABASE " + db);
		}
		// The try block has closed the first connection; the caller owns the returned one and has
		// to close it.
		return DriverManager.getConnection(PG + db, "postgres", "");
	}

	static Connection mariadb() throws Exception {
		// The URL names no database, so wraptest can be created when it is missing.
		Connection c = DriverManager.getConnection(MY, "root", "");
		c.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS wraptest");
		c.close();
		return DriverManager.getConnection(MY + "wraptest", "root", "");
	}

	static AutoMedWrapper wrap(String user, String pw, String driver, String url, String name,
			AutoMedWrapperFactory f, int features) throws Exception {
		// Retracting first lets a test run again, since a schema of the same name from an earlier
		// run would otherwise stay in the repository.
		if (Schema.exists(name))
			Schema.retract(name);
		// The features, a bit set, go on the factory's model definition before the wrapper is made
		// from that factory.
		f.getModelDefinition().setFeatures(features);
		return AutoMedWrapper.selectNewAutoMedWrapper(user, pw, null, driver, url, name, f);
	}

	static String query(AutoMedWrapper w, String iql) throws Exception {
		// Query number 0 with a default configuration; the result is compared in its text form.
		return w.executeSourceIQL(new ASG(iql), new QueryProcessorConfiguration(), 0).toString();
	}

	@Test
	public void wrapsAndQueriesPostgres() throws Exception {
		Connection c = postgres("wraptest");
		createTables(c);
		c.createStatement().executeUpdate("DROP TABLE IF EXISTS big");
		c.createStatement().executeUpdate("CREATE TABLE big (id BIGINT PRIMARY KEY)");
		// 3000000000 is above the largest Java int, so reading it back checks that BIGINT values
		// are not narrowed.
		c.createStatement().executeUpdate("INSERT INTO big VALUES (3000000000)");
		c.close();
		AutoMedWrapper w = wrap("postgres", "", "org.postgresql.Driver", PG + "wraptest", "wraptest_pg",
				new PostgresWrapperFactory(), 0x1f);
		Schema s = w.newAutoMedSchema("wraptest_pg");
		assertTrue(s.contains("<<emp,salary>>"));
		// model sql_31: the columns carry not-null constraint and data type too
		Object[] salary = s.getSchemaObject("<<emp,salary>>").getSchemeDefinition();
		// Elements 1 to 3 of the scheme: the column name, a null entry and the PostgreSQL type
		// name int4.
		assertEquals("[salary, null, int4]", java.util.Arrays.asList(salary).subList(1, 4).toString());
		// Joining name and salary on the key k keeps the employees earning more than 2000: Ann
		// with 3000 and Cy with 2500.
		assertEquals("['Ann','Cy']", query(w, "[n | {k,n} <- <<emp,name>>; {k,s} <- <<emp,salary>>; s > 2000]"));
		assertEquals("[{'Bob','Research'},{'Cy','Research'}]", query(w,
				"[{n,d} | {k,n} <- <<emp,name>>; {k,x} <- <<emp,dept>>; {x,d} <- <<dept,name>>; d = 'Research']"));
		assertEquals("3", query(w, "count <<emp>>"));
		assertEquals("[3000000000]", query(w, "<<big>>"));
		// through the query processor, which hands the comprehension to the schema's wrapper
		ASG q = new ASG("[n | {k,n} <- <<emp,name>>; {j,s} <- <<emp,salary>>; k = j; s > 2000]");
		// process rewrites q in place, so afterwards its text is the answer.
		new QueryProcessor().process(q, s, new Schema[] { s }, "++", new QueryProcessorConfiguration());
		assertEquals("['Ann','Cy']", q.toString());
		// as in a later run: the wrapper rebuilt from the access method reads the schema's own model
		AutoMedWrapper again = new BBKPostgresWrapper(s.getAccessMethods()[0], null);
		assertEquals("sql_31", again.getAutoMedWrapperFactory().getAutoMedModel().getName());
		assertEquals("['Ann','Cy']", query(again, "[n | {k,n} <- <<emp,name>>; {k,s} <- <<emp,salary>>; s > 2000]"));
	}

	@Test
	public void packetsHoldTheirSizeAndACountRunsAgain() throws Exception {
		Connection c = postgres("wraptest");
		createTables(c);
		c.close();
		AutoMedWrapper w = wrap("postgres", "", "org.postgresql.Driver", PG + "wraptest", "wraptest_packets",
				new PostgresWrapperFactory(), 0x1f);
		QueryProcessorConfiguration packets = new QueryProcessorConfiguration();
		// With a setting of 2 the wrapper returns results in packets of two rows.
		packets.setIncrementalProcessing(2);
		// the first packet holds two names and the call that reads the next one
		String first = w.executeSourceIQL(new ASG("[n | {k,n} <- <<emp,name>>]"), packets, 0).toString();
		// The result text is the assertion's message, so a failure shows what came back.
		assertTrue(first, first.startsWith("Cons 'Ann' (Cons 'Bob' ($wrapper "));
		// The same count runs twice with packets on and has to give 3 both times.
		assertEquals("3", w.executeSourceIQL(new ASG("count <<emp>>"), packets, 0).toString());
		assertEquals("3", w.executeSourceIQL(new ASG("count <<emp>>"), packets, 0).toString());
	}

	@Test
	public void wrapsAndQueriesMariaDB() throws Exception {
		Connection c = mariadb();
		createTables(c);
		c.close();
		// Connector/J reads MariaDB databases as schemas with databaseTerm=SCHEMA.
		AutoMedWrapper w = wrap("root", "", "com.mysql.jdbc.Driver", MY + "wraptest?databaseTerm=SCHEMA",
				"wraptest_my", new MySQLWrapperFactory(), SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
		Schema s = w.newAutoMedSchema("wraptest_my");
		assertTrue(s.contains("<<emp,salary>>"));
		// Bob, with 1200, is the only employee earning less than 2000.
		assertEquals("['Bob']", query(w, "[n | {k,n} <- <<emp,name>>; {k,s} <- <<emp,salary>>; s < 2000]"));
		// Bob and Cy are in department 2.
		assertEquals("2", query(w, "count [k | {k,d} <- <<emp,dept>>; d = 2]"));
	}

	@Test
	public void wrongPasswordGivesDataSourceException() throws Exception {
		try {
			// Connecting with a wrong password has to fail while wrapping, and the
			// DataSourceException's message has to contain the database name somewhere after its
			// first character.
			wrap("root", "wrong", "com.mysql.jdbc.Driver", MY + "wraptest", "wraptest_badpw", new MySQLWrapperFactory(), 0);
			fail("connected with a wrong password");
		} catch (DataSourceException e) {
			assertTrue(e.getMessage().indexOf("wraptest") > 0);
		}
	}
}
