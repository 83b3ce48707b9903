/*
 * Traces view data back to source items through a pathway of add and rename steps. The source
 * holds a person table and an age column with constant extents; the view adds adult and old tables
 * by comprehensions over <<person,age>> and renames adult to grownup.
 */
package uk.ac.evmerel.dcs.automed.dataWarehousing.dlt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaTest;

/**
 * Lineage of view data traced back through a pathway to the source items.
 */
public class DataLineageTracingTest {

    @Test
    public void viewItemsAreTracedToTheirSourceItems() throws Exception {
        // The time suffix gives the model and schemas names not used by an earlier run.
        String t = "" + System.nanoTime();
        Model m = SchemaTest.sqlModel("rel" + t);
        Construct table = m.getConstruct("table"), column = m.getConstruct("column");
        // the source's extents are constants given over an empty base schema
        Schema base = Schema.createSchema("base" + t);
        Schema s1 = base.applyAddTransformation(table, new Object[] {"person"}, "['p1','p2','p3']", null);
        Schema source = s1.applyAddTransformation(column, new Object[] {s1.getSchemaObject("<<person>>"), "age"},
                "[{'p1',30},{'p2',12},{'p3',45}]", null);
        // Ages 30, 12 and 45 leave p1 and p3 as adults, which is the extent asserted for
        // <<grownup>>.
        Schema s3 = source.applyAddTransformation(table, new Object[] {"adult"}, "[x | {x,a} <- <<person,age>>; a >= 18]", null);
        // Only p3 is over 40; 'zed' is appended as a constant with no source.
        s3 = s3.applyAddTransformation(table, new Object[] {"old"}, "[x | {x,a} <- <<person,age>>; a > 40] ++ ['zed']", null);
        Schema view = s3.applyRenameTransformation(s3.getSchemaObject("<<adult>>"), new Object[] {"grownup"});

        DataLineageTracing dlt = new DataLineageTracing(source, view);
        ArrayList steps = dlt.getTransformationSteps();
        // The three steps are the two adds and the rename, and the rename's result is the view.
        assertEquals("add", ((TransfStep) steps.get(0)).getAction());
        assertEquals(view.getName(), ((TransfStep) steps.get(2)).getResult());
        assertEquals("['p1','p3']", dlt.getExtentOf("<<grownup>>").toString());

        // 'p3' in <<grownup>> is traced through the rename and the comprehension to its column row
        // {'p3',45}.
        ArrayList one = dlt.getDataLineageOf(new Lineage(new ASG("'p3'"), "<<grownup>>", null, null, false, false));
        assertEquals(1, one.size());
        assertEquals("<<person,age>>", ((Lineage) one.get(0)).getConstruct());
        assertEquals("[{'p3',45}]", ASG.fromASG(((Lineage) one.get(0)).getLinegeData()));

        // through a union, only the operand that holds the item gives lineage
        one = dlt.getDataLineageOf(new Lineage(new ASG("'p3'"), "<<old>>", null, null, false, false));
        assertEquals("[{'p3',45}]", ASG.fromASG(((Lineage) one.get(0)).getLinegeData()));

        // The variable with the fifth flag set asks for the lineage of the whole extent, both
        // adults' rows.
        ArrayList all = dlt.getDataLineageOf(new Lineage(new ASG("$V"), "<<grownup>>", null, null, true, false));
        assertEquals("[{'p1',30},{'p3',45}]", ASG.fromASG(((Lineage) all.get(0)).getLinegeData()));

        // real data given as a list traces each of its items
        all = dlt.getDataLineageOf(new Lineage(new ASG("['p1','p3']"), "<<grownup>>", null, null, false, false));
        assertEquals("[{'p1',30},{'p3',45}]", ASG.fromASG(((Lineage) all.get(0)).getLinegeData()));
    }
}
