/*
 * Tests optimisation. unnest runs UnnestOptimiser and asserts that evaluating a copy before and
 * after gives the same value, so each case checks both the rewritten text and its meaning. The
 * other tests call OptimisationUtility simplifications directly, or use the provider that
 * QueryOptimisationFactory returns by class name.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.OptimisationUtility;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.UnnestOptimiser;

public class OptimiserTest {

	private static String value(ASG g) throws Exception {
		// Evaluation rewrites the tree it is given, so a copy is evaluated and g is left intact
		// for optimisation.
		ASG c = g.copyOfASG();
		new Evaluator().evaluate(c, new QueryProcessorConfiguration());
		return c.toString();
	}

	private static String unnest(String iql) throws Exception {
		ASG g = new ASG(iql);
		String before = value(g);
		new UnnestOptimiser(new StandardOptimisationProvider()).optimise(g, new QueryProcessorConfiguration());
		assertEquals("unnesting changed the value of " + iql, before, value(g));
		return g.toString();
	}

	@Test
	public void generatorOverComprehensionIsMerged() throws Exception {
		// x is replaced by y*2: the inner filter y > 1 comes first, then the outer x < 6 becomes
		// (y * 2) < 6, and the head becomes (y * 2) + 1.
		assertEquals("[(y * 2) + 1 | y <- [1,2,3]; y > 1; (y * 2) < 6]",
				unnest("[x+1 | x <- [y*2 | y <- [1,2,3]; y > 1]; x < 6]"));
		// the later qualifiers of a comprehension are not a comprehension of their own
		assertEquals("[{x,3} | x <- [1,2]]", unnest("[{a,b} | {a,b} <- [{x,y} | x <- [1,2]; y <- [3]]]"));
	}

	@Test
	public void qualifiersKnownTrueOrFalse() throws Exception {
		// The false filter empties the first comprehension to [], the always-true filter is
		// dropped, and a generator over [] gives [].
		ASG g = new ASG("[x | x <- [1,2]; 1 = 2] ++ [x | x <- [3]; 'a' = 'a'] ++ [x | x <- []]");
		OptimisationUtility.simplifyBasedOnQualifiers(g.root());
		assertEquals("([] ++ [x | x <- [3]]) ++ []", g.toString());
	}

	@Test
	public void nestedRangesFold() throws Exception {
		ASG g = new ASG("Range (Range Void [1]) (Range [1] Any)");
		OptimisationUtility.simplifyRange(g.root());
		assertEquals("Range Void Any", g.toString());
		g = new ASG("count (Range [1] [1])");
		OptimisationUtility.simplifyRange(g.root());
		assertEquals("count [1]", g.toString());
	}

	@Test
	public void standardProviderResolvesChoose() throws Exception {
		ASG g = new ASG("choose [1,2] [x | x <- [1,2,3]]");
		QueryOptimisationFactory.getProviderInstance(StandardOptimisationProvider.class.getName()).optimise(g,
				new uk.ac.ic.doc.automed.reps.Schema[0], new QueryProcessorConfiguration());
		// Resolving choose here leaves the first argument, [1,2].
		assertEquals("[1,2]", g.toString());
	}
}
