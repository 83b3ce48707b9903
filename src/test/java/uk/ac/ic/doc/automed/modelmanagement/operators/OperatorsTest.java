/*
 * Tests the pathway operators Compose, Confluence, Range and Merge over schemas of a model whose
 * one construct, table, is named by a node name. The @BeforeClass method makes the model and a
 * base schema s0 holding table a; each test derives schemas from it with add and delete
 * transformations, joins them into pathways with findShortestPath and compares the operator's
 * result through the text that steps gives.
 */
package uk.ac.ic.doc.automed.modelmanagement.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Pathway operators over schemas of a one-construct model (tables).
 */
public class OperatorsTest {

	/**
	 * Shared by every test; the model and schema names end in System.nanoTime, so each run gets
	 * fresh ones.
	 */
	private static Construct table;
	private static Schema s0;

	@BeforeClass
	public static void model() throws Exception {
		String n = "op" + System.nanoTime();
		table = Model.createModel(n).createConstruct("table", 1, true);
		table.addNodeNameScheme();
		s0 = Schema.createSchema(n + "_0");
		s0.createSchemaObject(table, new Object[] { "a" });
	}

	/** Each step of p as "action scheme query". */
	private static String steps(Pathway p) throws Exception {
		StringBuffer b = new StringBuffer();
		Transformation[] ts = p.getTransformations();
		Schema[] ss = p.getSchemas();
		for (int i = 0; i < ts.length; i++) {
			// Action codes 1 and 4 take the schema object from the schema after step i and any
			// other code takes it from the schema before; each line holds the action name, the
			// scheme names and the step's query.
			int a = ts[i].getActionFrom(ss[i]);
			b.append(ts[i].getActionNameFrom(ss[i])).append(' ')
					.append(ts[i].getSchemaObject(a == 1 || a == 4 ? ss[i + 1] : ss[i]).getSchemeNamesString(true))
					.append(' ').append(ts[i].getFunction()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void composeJoinsTwoPathways() throws Exception {
		// p1: a -> b, p2: b -> c; the composition goes from a to c directly
		Schema s = s0.applyAddTransformation(table, new Object[] { "b" }, "[{x}|{x}<-<<a>>]", null);
		Schema s1 = s.applyDeleteTransformation(s.getSchemaObject("<<a>>"), "[{x}|{x}<-<<b>>]", null);
		s = s1.applyAddTransformation(table, new Object[] { "c" }, "[{x}|{x}<-<<b>>]", null);
		Schema s2 = s.applyDeleteTransformation(s.getSchemaObject("<<b>>"), "[{x}|{x}<-<<c>>]", null);
		Pathway c = new Compose().compose(Pathway.createPathway(s0.findShortestPath(s1)),
				Pathway.createPathway(s1.findShortestPath(s2)));
		// The add and the delete of b cancel out; the delete of a keeps its query from p1, with
		// <<b>> replaced by p2's query that restores b from c.
		assertEquals("add <<c>> [{x}|{x}<-<<b>>]\ndelete <<a>> [{x}|{x} <- [{x}|{x}<-<<c>>]]\n", steps(c));
	}

	@Test
	public void composeFindsEachRemovalInItsOwnPathway() throws Exception {
		// a is removed only in p2, the object before it (e) only in p1
		Schema s = Schema.createSchema(s0.getName() + "r");
		s.createSchemaObject(table, new Object[] { "a" });
		s.createSchemaObject(table, new Object[] { "e" });
		Schema t = s.applyAddTransformation(table, new Object[] { "b" }, "[{x}|{x}<-<<a>>]", null);
		Schema s1 = t.applyDeleteTransformation(t.getSchemaObject("<<e>>"), "[{x}|{x}<-<<b>>]", null);
		Schema s2 = s1.applyDeleteTransformation(s1.getSchemaObject("<<a>>"), "[{x}|{x}<-<<b>>]", null);
		Pathway c = new Compose().compose(Pathway.createPathway(s.findShortestPath(s1)),
				Pathway.createPathway(s1.findShortestPath(s2)));
		// All three steps remain, in this order: the add of b and the delete of e from p1, then
		// the delete of a from p2.
		assertEquals("add <<b>> [{x}|{x}<-<<a>>]\ndelete <<e>> [{x}|{x}<-<<b>>]\ndelete <<a>> [{x}|{x}<-<<b>>]\n",
				steps(c));
	}

	@Test
	public void confluenceCombinesTheFiltersOfBothAdds() throws Exception {
		Schema q = s0.applyAddTransformation(table, new Object[] { "d" }, "[{x}|{x}<-<<a>>;x > 1]", null);
		Schema r = s0.applyAddTransformation(table, new Object[] { "d" }, "[{x}|{x}<-<<a>>;x < 9]", null);
		Pathway cf = new Confluence(Pathway.createPathway(s0.findShortestPath(q)), Pathway.createPathway(s0
				.findShortestPath(r))).confluence();
		// Both pathways add d from a with different filters; the confluence keeps one add whose
		// comprehension has both, x > 1 and then x < 9.
		assertEquals("add <<d>> [{x}|{x}<-<<a>>;x > 1;x < 9]\n", steps(cf));
	}

	@Test
	public void rangeGivesTheExtentOfEachAddedObject() throws Exception {
		Schema s = s0.applyAddTransformation(table, new Object[] { "e" }, "[{x,y}|{x,y}<-[{1,2},{3,4}]; x > 1]", null);
		s = s.applyAddTransformation(table, new Object[] { "f" }, "[5] ++ [6]", null);
		// Range evaluates each add's query: e keeps only {3,4}, since x > 1 drops {1,2}, and f is
		// the append of [5] and [6]; every entry ends in a comma.
		assertEquals("<<e>>[{3,4}],<<f>>[5,6],", new Range().range(Pathway.createPathway(s0.findShortestPath(s))));
	}

	@Test
	public void mergeGivesPathwaysFromTheMergedSchemaToBoth() throws Exception {
		// s2 = s1 with person renamed employee (derivable) and project keyed by generated ids
		Schema s1 = Schema.createSchema(s0.getName() + "m");
		s1.createSchemaObject(table, new Object[] { "person" });
		s1.createSchemaObject(table, new Object[] { "dept" });
		Schema s = s1.applyAddTransformation(table, new Object[] { "employee" }, "[{x}|{x}<-<<person>>]", null);
		s = s.applyAddTransformation(table, new Object[] { "project" }, "[{generateGID 'p' x}|{x}<-<<dept>>]", null);
		s = s.applyDeleteTransformation(s.getSchemaObject("<<person>>"), "[{x}|{x}<-<<employee>>]", null);
		Schema s2 = s.applyDeleteTransformation(s.getSchemaObject("<<dept>>"), "[{generateGID 'd' x}|{x}<-<<project>>]", null);
		ArrayList l = new ArrayList();
		l.add(Pathway.createPathway(s1.findShortestPath(s2)));
		Pathway[] r = new Merge().merge(s1, s2, l);
		// merge returns two pathways, the first ending at s1 and the second at s2.
		assertEquals(s1, r[0].getLastSchema());
		assertEquals(s2, r[1].getLastSchema());
		// The pathway to s1 holds only the delete of project, whose ids are generated from dept;
		// the rename of person to employee gives no step in it.
		assertEquals("delete <<project>> [{generateGID 'p' x}|{x}<-<<dept>>]\n", steps(r[0]));
	}

	@Test
	public void earlierComposePhasesUseANamedAddWholeAndThrowForAHeadWithNoObject() throws Exception {
		// p2 adds c as a copy of b, which p1 adds with a query: the composed add of c is p1's query;
		// d is drawn from b by a query without filters, which takes p1's qualifiers
		Schema s1 = s0.applyAddTransformation(table, new Object[] { "b" }, "[{x}|{x}<-<<a>>;x > 1]", null);
		Schema s = s1.applyAddTransformation(table, new Object[] { "c" }, "<<b>>", null);
		s = s.applyAddTransformation(table, new Object[] { "d" }, "[{x}|{x}<-<<b>>]", null);
		s = s.applyDeleteTransformation(s.getSchemaObject("<<b>>"), "<<c>>", null);
		Schema s2 = s.applyDeleteTransformation(s.getSchemaObject("<<a>>"), "[{x}|{x}<-<<c>>]", null);
		Compose c = new Compose();
		// Only the growth phase is run; its output schema is read from composedSchema through the
		// shortest pathway from s0.
		c.oldgrowthPhase(Pathway.createPathway(s0.findShortestPath(s1)), Pathway.createPathway(s1.findShortestPath(s2)));
		assertEquals("add <<c>> [{x}|{x}<-<<a>>;x > 1]\nadd <<d>> [{x}|{x}<-<<a>>;x > 1]\n", steps(Pathway.createPathway(s0.findShortestPath(c.composedSchema))));
		// p1 removes a with a query whose head is drawn from no object
		Schema r = Schema.createSchema(s0.getName() + "h");
		r.createSchemaObject(table, new Object[] { "a" });
		Schema r1 = r.applyDeleteTransformation(r.getSchemaObject("<<a>>"), "[{x}|{x}<-[1,2]]", null);
		// sourceSchema is set to r, the first schema of the pathway passed to the shrinking phase.
		c.sourceSchema = r;
		try {
			// The second pathway is empty, from r1 to itself.
			c.oldshrinkingPhase(Pathway.createPathway(r.findShortestPath(r1)), Pathway.createPathway(r1.findShortestPath(r1)));
			fail();
		} catch (AutoMedException e) {
			// The error names <<a>>, whose delete query draws its values from a literal list
			// instead of from an object.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Nodal genId object <<a>>"));
		}
	}
}
