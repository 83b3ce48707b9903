package uk.ac.evmerel.dcs.automed.qproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Queries on a virtual schema answered by GAV reformulation over the pathway to a stored schema.
 */
public class QueryProcessorTest {

	private static Schema stored, virtual;

	/**
	 * stored: &lt;&lt;emp&gt;&gt;; then add &lt;&lt;dept&gt;&gt; = ['cs','ee'], add
	 * &lt;&lt;staff&gt;&gt; = [{x}|{x}&lt;-&lt;&lt;emp&gt;&gt;] and delete &lt;&lt;emp&gt;&gt; (no
	 * query: Range Void Any) give the virtual schema.
	 */
	@BeforeClass
	public static void pathway() throws Exception {
		String n = "q" + System.nanoTime();
		Model m = Model.createModel(n);
		Construct table = m.createConstruct("table", 1, true);
		table.addNodeNameScheme();
		stored = Schema.createSchema(n + "_s");
		stored.createSchemaObject(table, new Object[] { "emp" });
		Schema s = stored.applyAddTransformation(table, new Object[] { "dept" }, "['cs','ee']", null);
		s = s.applyAddTransformation(table, new Object[] { "staff" }, "[{x}|{x}<-<<emp>>]", null);
		virtual = s.applyDeleteTransformation(s.getSchemaObject("<<emp>>"), null, null);
	}

	private static String run(String iql) throws Exception {
		ASG q = new ASG(iql);
		new QueryProcessor().process(q, virtual, new Schema[] { stored }, "++", new QueryProcessorConfiguration());
		return q.toString();
	}

	@Test
	public void queryOnVirtualSchemaIsReformulatedOntoTheStoredSchema() throws Exception {
		assertEquals("['cs','ee']", run("[d | d <- <<dept>>]"));
		assertEquals("2", run("count <<dept>>"));
		QueryProcessor qp = new QueryProcessor();
		ASG q = new ASG("[{x} | {x} <- <<staff>>; member <<dept>> 'cs']");
		try {
			qp.process(q, virtual, new Schema[] { stored }, "++", new QueryProcessorConfiguration());
			fail("<<emp>> has no extent: the stored schema is not wrapped");
		} catch (QProcException e) {
			// stage 1 put the stored scheme in place of the virtual one
			assertTrue(qp.getQuery(1).toString(), qp.getQuery(1).toString().contains("<<emp>>"));
			assertTrue(qp.getQuery(1).toString().contains("['cs','ee']"));
		}
	}

	@Test
	public void unknownSchemeIsRefused() throws Exception {
		try {
			run("<<nosuch>>");
			fail();
		} catch (QProcException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Reformulation failed"));
		}
	}
}
