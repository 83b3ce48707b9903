/*
 * Builds a one-table relational schema, with columns id and name and a primary key on id, in a
 * fresh model. It checks the first CREATE TABLE statement that RelationalOutputter generates, then
 * runs the statements against a local PostgreSQL database. Finally it reads the primary key back
 * through JDBC metadata and drops the table.
 */
package uk.ac.ic.doc.automed.reps;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * A schema's tables, columns and key written as tables of a database.
 */
public class RelationalOutputterTest {

    @Test
    public void tablesAreCreatedWithTheirKeys() throws Exception {
        // The table also names the schema and is unique per run, so the CREATE TABLE does not meet
        // a table left by an earlier run.
        String t = "rel" + System.nanoTime();
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Schema s = Schema.createSchema(t);
        SchemaObject table = s.createSchemaObject(m.getConstruct("table"), new Object[] {t});
        SchemaObject id = s.createSchemaObject(m.getConstruct("column"), new Object[] {table, "id"});
        s.createSchemaObject(m.getConstruct("column"), new Object[] {table, "name"});
        s.createSchemaObject(m.getConstruct("primary_key"), new Object[] {"pk", table, id});
        RelationalOutputter ro = new RelationalOutputter(s, "jdbc:postgresql://127.0.0.1:5432/datatoolkit?user=postgres");
        assertEquals("CREATE TABLE " + t + " (id varchar, name varchar, PRIMARY KEY (id))", ro.getStatements().get(0));
        ro.createRelationalTables();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/datatoolkit", "postgres", "")) {
            // PostgreSQL folds unquoted identifiers to lower case, and t is already lower case, so
            // the metadata lookup finds the table under this exact name.
            ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, t);
            rs.next();
            assertEquals("id", rs.getString("COLUMN_NAME"));
            c.createStatement().executeUpdate("DROP TABLE " + t);
        }
    }
}
