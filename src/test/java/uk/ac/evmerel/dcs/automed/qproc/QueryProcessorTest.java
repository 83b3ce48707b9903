package uk.ac.evmerel.dcs.automed.qproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.wrappers.SQLWrapperTest;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

/**
 * Queries on a virtual schema answered by GAV reformulation over the pathway to a stored schema.
 */
public class QueryProcessorTest {

	/**
	 * Built once by pathway() and shared by every test. None of the tests changes them.
	 */
	private static Schema stored, virtual;

	/**
	 * stored: &lt;&lt;emp&gt;&gt;; then add &lt;&lt;dept&gt;&gt; = ['cs','ee'], add
	 * &lt;&lt;staff&gt;&gt; = [{x}|{x}&lt;-&lt;&lt;emp&gt;&gt;] and delete &lt;&lt;emp&gt;&gt; (no
	 * query: Range Void Any) give the virtual schema.
	 */
	@BeforeClass
	public static void pathway() throws Exception {
		// A fresh name on each run keeps the model and the schemas clear of those left by earlier
		// runs.
		String n = "q" + System.nanoTime();
		Model m = Model.createModel(n);
		Construct table = m.createConstruct("table", 1, true);
		table.addNodeNameScheme();
		stored = Schema.createSchema(n + "_s");
		stored.createSchemaObject(table, new Object[] { "emp" });
		// Each transformation returns a new schema, so stored still holds only <<emp>>.
		Schema s = stored.applyAddTransformation(table, new Object[] { "dept" }, "['cs','ee']", null);
		s = s.applyAddTransformation(table, new Object[] { "staff" }, "[{x}|{x}<-<<emp>>]", null);
		virtual = s.applyDeleteTransformation(s.getSchemaObject("<<emp>>"), null, null);
	}

	/**
	 * Processes the query against the virtual schema with stored as the only source and returns
	 * the rewritten query as text.
	 */
	private static String run(String iql) throws Exception {
		ASG q = new ASG(iql);
		new QueryProcessor().process(q, virtual, new Schema[] { stored }, "++", new QueryProcessorConfiguration());
		return q.toString();
	}

	@Test
	public void queryOnVirtualSchemaIsReformulatedOntoTheStoredSchema() throws Exception {
		// <<dept>> is defined by a constant list, so its queries are answered without touching any
		// data source.
		assertEquals("['cs','ee']", run("[d | d <- <<dept>>]"));
		assertEquals("2", run("count <<dept>>"));
		QueryProcessor qp = new QueryProcessor();
		ASG q = new ASG("[{x} | {x} <- <<staff>>; member <<dept>> 'cs']");
		// <<staff>> is defined over <<emp>>, and the stored schema has no wrapper, so evaluation
		// has to fail after reformulation.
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
	public void eachRangeSemanticsGetsItsOwnReformulation() throws Exception {
		// <<ext>> has a lower bound of ['a'] and an upper bound of ['a','b'], so the lower bound
		// counts 1 and the upper bound counts 2.
		Schema extended = stored.applyExtendTransformation(stored.getSchemaObject("<<emp>>").getConstruct(),
				new Object[] { "ext" }, "Range ['a'] ['a','b']", null);
		String[] counts = new String[2];
		int[] semantics = { QueryProcessorConfiguration.LOWER_BOUND, QueryProcessorConfiguration.UPPER_BOUND };
		for (int i = 0; i < 2; i++) {
			// A new configuration on each pass keeps the first range setting from carrying over to
			// the second.
			QueryProcessorConfiguration c = new QueryProcessorConfiguration();
			c.setRangeSemantics(semantics[i]);
			ASG q = new ASG("count <<ext>>");
			new QueryProcessor().process(q, extended, new Schema[] { stored }, "++", c);
			counts[i] = q.toString();
		}
		assertEquals("1", counts[0]);
		assertEquals("2", counts[1]);
	}

	@Test
	public void unknownSchemeIsRefused() throws Exception {
		try {
			// <<nosuch>> is in neither schema, so reformulation has nothing to put in its place.
			run("<<nosuch>>");
			fail();
		} catch (QProcException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Reformulation failed"));
		}
	}

	/**
	 * A PostgreSQL table wrapped into a stored schema; the virtual schema adds
	 * &lt;&lt;cs_staff&gt;&gt;, defined over the table, and the query joins it with a column.
	 */
	@Test
	public void queryOnVirtualSchemaOverWrappedPostgres() throws Exception {
		Connection c = SQLWrapperTest.postgres("iqljob");
		Statement st = c.createStatement();
		// Dropping the table first means every run starts from the same three rows.
		st.executeUpdate("DROP TABLE IF EXISTS emp");
		st.executeUpdate("CREATE TABLE emp (name VARCHAR(20) PRIMARY KEY, dept VARCHAR(10), salary INTEGER)");
		st.executeUpdate("INSERT INTO emp VALUES ('ann','cs',30), ('bob','ee',45), ('cy','cs',51)");
		c.close();
		AutoMedWrapperFactory f = new PostgresWrapperFactory();
		// The features are set on the factory before wrapping, because wrapping reads them.
		f.getModelDefinition().setFeatures(SQLModelDef.PRIMARY_KEY | SQLModelDef.FOREIGN_KEY);
		Schema db = AutoMedWrapper.selectNewAutoMedWrapper("postgres", "", null, "org.postgresql.Driver",
				"jdbc:postgresql://127.0.0.1:5432/iqljob", "iq" + System.nanoTime(), f).getSchema();
		Schema v = db.applyAddTransformation(db.getSchemaObject("<<emp>>").getConstruct(), new Object[] { "cs_staff" },
				"[n|{n,d}<-<<emp,dept>>; d = 'cs']", null);
		QueryProcessor qp = new QueryProcessor();
		ASG q = new ASG("[{x,s}|x<-<<cs_staff>>;{x,s}<-<<emp,salary>>]");
		qp.process(q, v, new Schema[] { db }, "++", new QueryProcessorConfiguration());
		// cs_staff holds ann and cy, and the join on x takes their salaries, 30 and 51.
		assertEquals("[{'ann',30},{'cy',51}]", q.toString());
		// the whole (unnested) comprehension went to the wrapper
		assertTrue(qp.getQuery(4).toString(), qp.getQuery(4).root().representsFunction("$wrapper", 3));
		// a query on a data source keeps its schemes whatever other sources are selected
		q = new ASG("[n|{n,d}<-<<emp,dept>>; d = 'ee']");
		qp.process(q, db, new Schema[] { stored, db }, "++", new QueryProcessorConfiguration());
		assertEquals("['bob']", q.toString());
		// a view bound by a pattern variable that an earlier generator binds keeps the join
		Schema w = v.applyAddTransformation(db.getSchemaObject("<<emp,salary>>").getConstruct(), new Object[] {
				v.getSchemaObject("<<emp>>"), "pay" }, "[{n,s*10}|{n,s}<-<<emp,salary>>]", null);
		// pay is salary times 10, so 30 becomes 300 and 51 becomes 510.
		q = new ASG("[{n,p}|n<-<<cs_staff>>;{n,p}<-<<emp,pay>>]");
		qp.process(q, w, new Schema[] { db }, "++", new QueryProcessorConfiguration());
		assertEquals("[{'ann',300},{'cy',510}]", q.toString());
		// not unnested, the generators' sources go to the wrapper one by one
		QueryProcessorConfiguration plain = new QueryProcessorConfiguration();
		plain.setOptimisationState(false);
		q = new ASG("[{x,s}|x<-<<cs_staff>>;{x,s}<-<<emp,salary>>; s > 40]");
		qp.process(q, v, new Schema[] { db }, "++", plain);
		// Of the cs staff, only cy (51) earns more than 40; ann earns 30.
		assertEquals("[{'cy',51}]", q.toString());
	}
}
