/*
 * Exercises schemas in the repository. sqlModel builds a relational model of tables, columns and
 * primary keys, and personSchema fills a schema with person(id, name) and its key; other tests in
 * this package use both helpers. The tests clear the caches with DSR.reload and check that
 * schemas, their objects, their dependents and their access methods read back. They also check
 * that malformed object creations are refused with the expected exception.
 */
package uk.ac.ic.doc.automed.reps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;

/**
 * Schemas, schema objects and access methods stored in the STR of the repository database.
 */
public class SchemaTest {

    /** A small relational model: tables, their columns and primary keys. */
    public static Model sqlModel(String name) throws Exception {
        Model m = Model.createModel(name);
        Construct table = m.createConstruct("table", Construct.NODAL, true);
        table.addNodeNameScheme();
        Construct column = m.createConstruct("column", Construct.LINK_NODAL, false);
        // A column references its table before its own name, which is why its objects are written
        // <<person,id>>.
        column.addReferenceScheme(table);
        column.addNodeNameScheme();
        Construct pk = m.createConstruct("primary_key", Construct.CONSTRAINT, false);
        pk.addLabelScheme();
        pk.addReferenceScheme(table);
        // The key's column reference, with bounds 1 and 0, comes after the label and the table, so
        // a key lists its columns last.
        pk.addReferenceScheme(column, 1, 0, true);
        return m;
    }

    /** Schema person(id, name) with its key. */
    static Schema personSchema(Model m, String name) throws Exception {
        Schema s = Schema.createSchema(name);
        // The objects are created in the order table, id, name, key. The SID test relies on this
        // order as indexes 0 to 3 after a reload.
        SchemaObject person = s.createSchemaObject(m.getConstruct("table"), new Object[] {"person"});
        SchemaObject id = s.createSchemaObject(m.getConstruct("column"), new Object[] {person, "id"});
        s.createSchemaObject(m.getConstruct("column"), new Object[] {person, "name"});
        s.createSchemaObject(m.getConstruct("primary_key"), new Object[] {"person_pk", person, id});
        return s;
    }

    @Test
    public void schemaIsFoundByNameAndSIDAfterTheCachesAreCleared() throws Exception {
        Model m = sqlModel("sql" + System.nanoTime());
        String name = "s" + System.nanoTime();
        Schema s = personSchema(m, name);
        int sid = s.getSID();
        // After DSR.reload, getSchema by name returns a new object, and getSchema by SID then
        // returns that same object.
        DSR.reload();
        Schema byName = Schema.getSchema(name);
        assertNotSame(s, byName);
        assertSame(byName, Schema.getSchema(sid));
        SchemaObject[] objs = byName.getSchemaObjects();
        assertEquals(4, objs.length);
        // With no argument, a reference to the table appears bare while the key's column reference
        // keeps its brackets. Passing false keeps the brackets on the table reference too.
        assertEquals("<<person,id>>", objs[1].getSchemeNamesString());
        assertEquals("<<<<person>>,id>>", objs[1].getSchemeNamesString(false));
        assertEquals("<<person_pk,person,<<person,id>>>>", objs[3].getSchemeNamesString());
        assertSame(objs[1], byName.getSchemaObject("<<person,id>>"));
        // A colon-separated qualified form that includes the schema name and the scheme resolves
        // to the same object.
        assertSame(objs[1], byName.getSchemaObject(":peer:" + name + ":sql:column:<<person,id>>:int"));
        SchemaObject person = byName.getSchemaObject("<<person>>");
        // The table's dependents are its two columns and the key. The id column's only dependent
        // is the key.
        assertArrayEquals(new SchemaObject[] {objs[1], objs[2], objs[3]}, person.getDependentSchemaObjects());
        assertArrayEquals(new SchemaObject[] {objs[3]}, byName.getDependentSchemaObjects(objs[1]));
        try {
            Schema.getSchema("no such schema " + System.nanoTime());
            fail();
        } catch (NotFoundException e) {
            assertTrue(e.getMessage().contains("not found"));
        }
        byName.retract();
        assertTrue(!Schema.exists(name));
    }

    @Test
    public void accessMethodIsReadBack() throws Exception {
        Model m = sqlModel("sql" + System.nanoTime());
        Schema s = personSchema(m, "am" + System.nanoTime());
        // The final argument, 3, is read back as the wrapper factory features.
        AccessMethod am = AccessMethod.createAccessMethod(s, "jdbc:postgresql://localhost/x", Protocol.assertProtocol("jdbc"),
                "org.postgresql.Driver", "postgres", "", "SQLWrapper", 3);
        // A property set after creation is stored as well, since it survives the reload.
        am.setProperty(AccessMethod.PROPERTY_CREATE_TIME, "now");
        DSR.reload();
        Schema s2 = Schema.getSchema(s.getName());
        AccessMethod[] ams = s2.getAccessMethods();
        assertEquals(1, ams.length);
        assertEquals("jdbc:postgresql://localhost/x", ams[0].getURL());
        assertEquals("jdbc", ams[0].getProtocol().getName());
        assertEquals(3, ams[0].getAutoMedWrapperFactoryFeatures());
        assertEquals("now", ams[0].getProperty(AccessMethod.PROPERTY_CREATE_TIME));
    }

    @Test
    public void badObjectsAreRefused() throws Exception {
        Model m = sqlModel("sql" + System.nanoTime());
        Schema s = personSchema(m, "bad" + System.nanoTime());
        Schema other = personSchema(m, "other" + System.nanoTime());
        try {
            // A plain string given where the column's table reference belongs is refused as a type
            // mismatch.
            s.createSchemaObject(m.getConstruct("column"), new Object[] {"person", "age"});
            fail();
        } catch (TypeMismatchException e) {
            assertTrue(e.getMessage().contains("must be a schema object"));
        }
        try {
            s.createSchemaObject(m.getConstruct("table"), new Object[] {"person"});
            fail();
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("already contains <<person>>"));
        }
        try {
            // An object of another schema cannot be referenced, even though it has the same
            // scheme.
            s.createSchemaObject(m.getConstruct("column"), new Object[] {other.getSchemaObject("<<person>>"), "age"});
            fail();
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("does not contain"));
        }
        // the same scheme is allowed for an object of another construct; lookups take the newest
        SchemaObject hdmPerson = s.createSchemaObject(sqlModel("hdm" + System.nanoTime()).getConstruct("table"),
                new Object[] {"person"});
        // The construct comes from a second model built by sqlModel, so it is a different table
        // construct with the same scheme shape.
        assertSame(hdmPerson, s.getSchemaObject("<<person>>"));
    }
}
