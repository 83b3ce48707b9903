/*
 * Applies add, extend, rename, contract and delete in turn, checking objects in the intermediate
 * schemas. It then reloads and checks the pathway, the TML conditions and the network that read
 * back. Each apply call returns a new schema and leaves the schema it was called on as it was,
 * which is why s2 still holds <<person,name>> after s3 renames person. Further tests cover range
 * queries, ident between identical schemas, deletion refused while dependents remain, and a
 * retracted schema whose successor keeps its objects.
 */
package uk.ac.ic.doc.automed.reps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.tml.TML;

/**
 * Transformations between schemas stored in the STR, the pathways they make, and the networks
 * of schemas joined by them.
 */
public class TransformationTest {

    @Test
    public void stepsMakeAPathwayThatIsReadBack() throws Exception {
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Construct table = m.getConstruct("table"), column = m.getConstruct("column");
        String name = "t" + System.nanoTime();
        Schema s0 = SchemaTest.personSchema(m, name);
        // The add query reads <<person>>. The same text is read back as the first step's function,
        // and it makes person a positive precondition in the TML.
        Schema s1 = s0.applyAddTransformation(table, new Object[] {"dept"}, "[p | p <- <<person>>]", null);
        Schema s2 = s1.applyExtendTransformation(column, new Object[] {s1.getSchemaObject("<<dept>>"), "title"}, null, null);
        // The rename also changes the schemes of the table's dependents, so s3 holds the key as
        // <<person_pk,people,<<people,id>>>>.
        Schema s3 = s2.applyRenameTransformation(s2.getSchemaObject("<<person>>"), new Object[] {"people"});
        Schema s4 = s3.applyContractTransformation(s3.getSchemaObject("<<dept,title>>"), null, null);
        Schema s5 = s4.applyDeleteTransformation(s4.getSchemaObject("<<dept>>"), "[p | p <- <<people>>]", null);
        assertTrue(s3.contains("<<person_pk,people,<<people,id>>>>"));
        assertFalse(s3.contains("<<person>>"));
        assertTrue(s2.contains("<<person,name>>"));
        // s0 has 4 objects; dept and <<dept,title>> raise this to 6, contract and delete bring it
        // back to 4.
        assertEquals(4, s5.getSchemaObjects().length);

        DSR.reload();
        Schema r0 = Schema.getSchema(name), r5 = Schema.getSchema(s5.getName());
        // The pathway holds the 6 schemas from r0 to r5, and p.get(i) is the i-th of them.
        Pathway p = Pathway.findShortestPathway(r0, r5);
        Transformation[] ts = p.getTransformations();
        String actions = "";
        for (int i = 0; i < ts.length; i++)
            actions += ts[i].getActionName() + " ";
        assertEquals("add extend rename contract delete ", actions);
        assertEquals("[p | p <- <<person>>]", ts[0].getFunction());
        // Seen from s1, the add step acts as a delete.
        assertEquals(Transformation.DELETE, ts[0].getActionFrom(p.get(1)));
        // A rename step names its object from the side asked: people in s3, person in s2.
        assertEquals("<<people>>", ts[2].getSchemaObject(p.get(3)).getSchemeNamesString());
        assertEquals("<<person>>", ts[2].getSchemaObject(p.get(2)).getSchemeNamesString());
        List all = r0.findAllPathways(r5);
        assertEquals(1, all.size());
        assertEquals(6, ((Schema[]) all.get(0)).length);

        // In the TML of the add step, dept must be absent before and present after, and person
        // must be present before.
        TML tml = TML.getTML(r0, p.get(1));
        int dept = p.get(1).getSchemaObject("<<dept>>").getOBID();
        int person = r0.getSchemaObject("<<person>>").getOBID();
        assertTrue(tml.getNegativePreconditions().contains(new Integer(dept)));
        assertTrue(tml.getPositivePostconditions().contains(new Integer(dept)));
        assertTrue(tml.getPositivePreconditions().contains(new Integer(person)));

        Network net = Network.getNetwork(r0);
        // The network reached from r0 holds all 6 schemas of the chain.
        assertEquals(6, net.getSchemas().length);
        assertSame(r5, net.getNode(r5).getSchema());
    }

    @Test
    public void rangeBoundsSeparatedBySpacesNameTheirObjectsInTheTML() throws Exception {
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Schema s0 = SchemaTest.personSchema(m, "r" + System.nanoTime());
        int person = s0.getSchemaObject("<<person>>").getOBID();
        int name = s0.getSchemaObject("<<person,name>>").getOBID();
        // Range takes two space-separated bounds. With Void as the lower bound, the upper bound
        // <<person>> still becomes a precondition.
        Schema s1 = s0.applyExtendTransformation(m.getConstruct("table"), new Object[] {"x"}, "Range Void <<person>>", null);
        assertTrue(TML.getTML(s0, s1).getPositivePreconditions().contains(new Integer(person)));
        Schema s2 = s0.applyExtendTransformation(m.getConstruct("table"), new Object[] {"y"},
                "Range [p|p<-<<person>>] [{p,n}|{p,n}<-<<person,name>>]", null);
        // Bounds that are comprehensions, separated by a space, are read too: <<person,name>> in
        // the second bound is found.
        assertTrue(TML.getTML(s0, s2).getPositivePreconditions().contains(new Integer(name)));
    }

    @Test
    public void identJoinsOnlyIdenticalSchemas() throws Exception {
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Schema a = SchemaTest.personSchema(m, "a" + System.nanoTime());
        Schema b = SchemaTest.personSchema(m, "b" + System.nanoTime());
        // ident to an identical schema returns the target b itself, and a transformation between b
        // and a reads back as ident.
        assertSame(b, a.applyIdentTransformation(b));
        assertEquals("ident", Transformation.getTransformation(b, a).getActionName());
        Schema a1 = a.applyAddTransformation(m.getConstruct("table"), new Object[] {"x"}, "[]", null);
        // This adds a second route from a to b: a, a1, the delete result and b, which is 4 schemas
        // against the 2 of the direct ident.
        a1.applyDeleteTransformation(a1.getSchemaObject("<<x>>"), "[]", null).applyIdentTransformation(b);
        List both = a.findAllPathways(b);
        assertEquals(2, both.size());
        assertEquals(2, ((Schema[]) both.get(0)).length);
        assertEquals(4, ((Schema[]) both.get(1)).length);
        Schema c = b.applyAddTransformation(m.getConstruct("table"), new Object[] {"dept"}, "[]", null);
        try {
            // c has the extra dept table, so ident is refused and the message names the table
            // found only in c.
            a.applyIdentTransformation(c);
            fail();
        } catch (SchemasNotIdenticalException e) {
            assertTrue(e.getMessage().contains("only in " + c.getName() + ": [table <<dept>>]"));
        }
    }

    @Test
    public void referencedObjectsCannotBeDeleted() throws Exception {
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Schema s = SchemaTest.personSchema(m, "d" + System.nanoTime());
        try {
            // After name is deleted, id and the key still depend on person, so the second delete
            // fails.
            s.applyDeleteTransformation(s.getSchemaObject("<<person,name>>"), null, null).applyDeleteTransformation(
                    s.getSchemaObject("<<person>>"), null, null);
            fail();
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("depends on it"));
        }
    }

    @Test
    public void retractedSchemaLeavesItsObjectsToTheNextSchema() throws Exception {
        Model m = SchemaTest.sqlModel("sql" + System.nanoTime());
        Schema s = SchemaTest.personSchema(m, "r" + System.nanoTime());
        Schema next = s.applyAddTransformation(m.getConstruct("table"), new Object[] {"dept"}, "[]", null);
        // After s is retracted, next has no transformations left and owns the objects. After a
        // reload it holds 5: the 4 from personSchema plus dept.
        s.retract();
        assertEquals(0, next.getTransformations().length);
        assertSame(next, next.getSchemaObject("<<person,id>>").getSchema());
        DSR.reload();
        Schema r = Schema.getSchema(next.getName());
        assertEquals(5, r.getSchemaObjects().length);
        assertSame(r, r.getSchemaObject("<<person>>").getSchema());
    }
}
