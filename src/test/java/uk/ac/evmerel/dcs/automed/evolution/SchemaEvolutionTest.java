/*
 * Evolves one of two data source schemas and checks the derived schema built on them. Each source
 * holds a person table with a name column, each union schema adds people as <<person>>, the two
 * unions are linked by ident, and the derived schema adds everyone over people. The evolution adds
 * dept and deletes the name column, and SchemaEvolution turns it into a new derived schema.
 */
package uk.ac.evmerel.dcs.automed.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.evolution.schemaEvolution.SchemaEvolution;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.SchemaTest;

/**
 * A data source schema evolves by add and delete steps, and a new derived schema follows.
 */
public class SchemaEvolutionTest {

    /**
     * Two sources built by this method hold the same objects, so their union schemas can be linked
     * by ident.
     */
    private static Schema source(Construct table, Construct column, String name) throws Exception {
        Schema s = Schema.createSchema(name);
        SchemaObject person = s.createSchemaObject(table, new Object[] {"person"});
        s.createSchemaObject(column, new Object[] {person, "name"});
        return s;
    }

    @Test
    public void sourceEvolutionGivesANewDerivedSchema() throws Exception {
        String t = "" + System.nanoTime();
        Model m = SchemaTest.sqlModel("sql" + t);
        Construct table = m.getConstruct("table"), column = m.getConstruct("column");
        Schema ds1 = source(table, column, "ds1_" + t), ds2 = source(table, column, "ds2_" + t);
        Schema us1 = ds1.applyAddTransformation(table, new Object[] {"people"}, "<<person>>", null);
        Schema us2 = ds2.applyAddTransformation(table, new Object[] {"people"}, "<<person>>", null);
        us1.applyIdentTransformation(us2);
        Schema derived = us1.applyAddTransformation(table, new Object[] {"everyone"}, "<<people>>", null);

        // dept is added with an empty extent and the column is then deleted with one, giving a
        // two-step evolution of ds1.
        Schema e1 = ds1.applyAddTransformation(table, new Object[] {"dept"}, "[]", null);
        Schema e2 = e1.applyDeleteTransformation(e1.getSchemaObject("<<person,name>>"), "[]", null);
        Transformation[] evolution = Pathway.findShortestPathway(ds1, e2).getTransformations();

        // The pathways from each source to its union schema are passed in the same order as the
        // union schemas.
        Schema newDerived = SchemaEvolution.processDataSourceSchemaEvolution(
                SchemaEvolution.EVOLUTION_TYPE_SCHEMA_AND_DATA, derived, new Schema[] {us1, us2},
                new Transformation[][] {Pathway.findShortestPathway(ds1, us1).getTransformations(),
                        Pathway.findShortestPathway(ds2, us2).getTransformations()},
                evolution, new HashMap(), true, false);

        // The added table appears, the deleted column is gone, and the object derived from the
        // unions stays.
        assertTrue(newDerived.contains("<<dept>>"));
        assertFalse(newDerived.contains("<<person,name>>"));
        assertTrue(newDerived.contains("<<everyone>>"));
        Transformation[] steps = Pathway.findShortestPathway(derived, newDerived).getTransformations();
        // The add and delete of the evolution reach the derived schema as an extend followed by a
        // contract.
        assertEquals("extend", steps[0].getActionName());
        assertEquals("contract", steps[1].getActionName());
    }
}
