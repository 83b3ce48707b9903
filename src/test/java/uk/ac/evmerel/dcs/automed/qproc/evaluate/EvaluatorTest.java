/*
 * Exercises the IQL evaluator through eval, which parses a query string into an ASG, evaluates it
 * in place under a default configuration and returns the printed result. The tests cover
 * comprehensions over literal data, string matching, ordering, type errors, collection kinds and
 * multiplicities, and binding patterns and scopes. They also apply VariableUnifier and PatternRule
 * directly to parsed trees. eval is public and static so that other tests can import it.
 */
package uk.ac.evmerel.dcs.automed.qproc.evaluate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.VariableUnifier;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;
import uk.ac.evmerel.dcs.automed.qproc.optimise.PatternRule;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationException;

public class EvaluatorTest {

	public static String eval(String iql) throws Exception {
		// evaluate rewrites g itself, so g.toString() after the call prints the value, not the
		// query.
		ASG g = new ASG(iql);
		new Evaluator().evaluate(g, new QueryProcessorConfiguration());
		return g.toString();
	}

	@Test
	public void queryOverConstants() throws Exception {
		String emp = "[{'ann','d1',30},{'bob','d2',45},{'cy','d1',51}]";
		String dept = "[{'d1','sales'},{'d2','it'},{'d3','hr'}]";
		// Worked trace: ann and cy have d1, which joins to 'sales'; bob's d2 joins to 'it', which
		// dn <> 'it' drops. The result follows emp's order.
		assertEquals("[{'ann','sales'},{'cy','sales'}]",
				eval("[{n,dn}|{n,d,a}<-" + emp + ";{d2,dn}<-" + dept + ";d = d2;dn <> 'it']"));
		// ann passes on her name, bob on 45 and cy on 51, so all 3 are counted.
		assertEquals("3", eval("count [n|{n,d,a}<-" + emp + "; (a >= 45) or (n = 'ann')]"));
		assertEquals("True", eval("member [1,2,3] 2"));
		assertEquals("[1,2,3,1]", eval("[1,2,3] ++ [1]"));
		// Only one occurrence of 2 is removed, the first, so [1,2,3,2] becomes [1,3,2].
		assertEquals("[1,3,2]", eval("[1,2,3,2] -- [2]"));
		assertEquals("False", eval("'2004-01-01 00:00:00' > '2005-01-01 00:00:00'"));
	}

	@Test
	public void likeMatchesValuesShorterThanThePattern() throws Exception {
		// '%' matches all of 'abc' and '_' matches the single 'a', but '_b_' needs three
		// characters, so 'a' fails.
		assertEquals("True", eval("like 'abc' '%'"));
		assertEquals("True", eval("like 'a' '_'"));
		assertEquals("False", eval("like 'a' '_b_'"));
	}

	@Test
	public void emptyListSortsBeforeOthers() throws Exception {
		assertEquals("True", eval("[] < [1]"));
		assertEquals("[[],[1]]", eval("sort [[1],[]]"));
	}

	@Test
	public void typeErrorsAndUnboundNames() throws Exception {
		// Each input must fail with a QueryEvaluationException caused by a TypeException: count of
		// a number, a number plus a string, a generator over a non-collection, a non-boolean
		// filter, and not of a number.
		String[] bad = { "count 5", "1 + 'a'", "[x|x<-3]", "[x|x<-[1,2]; x + 1]", "not 1" };
		for (int i = 0; i < bad.length; i++) {
			try {
				eval(bad[i]);
				fail(bad[i]);
			} catch (QueryEvaluationException e) {
				assertTrue(bad[i], e.getCause() instanceof TypeException);
			}
		}
		try {
			// The overload taking a bare Cell has nothing to supply the extent of <<a>>, so
			// evaluation must fail, but not with a TypeException, and the message must name the
			// scheme.
			new Evaluator().evaluate(new ASG("[x|x<-<<a>>]").root());
			fail();
		} catch (TypeException e) {
			fail("a scheme is no type error");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("<<a>>"));
		}
	}

	@Test
	public void collectionKindsAndMultiplicities() throws Exception {
		// The bag comprehension keeps both 1s. The set comprehension's result is compared to SCons
		// 1 BNil only through the roots' left parts.
		assertEquals(new ASG("BCons 1 (BCons 1 BNil)"), new ASG(eval("{|x | x <- [1,1]|}")));
		assertEquals(new ASG("SCons 1 BNil").root().l(), new ASG(eval("<|x | x <- [1,1]|>")).root().l());
		// The union keeps all of [1,1,2] and adds 3, which is missing from it. The intersect keeps
		// 1 and 2 in the first list's order, once each.
		assertEquals("[1,1,2,3]", eval("[1,1,2] union [1,3]"));
		assertEquals("[1,2]", eval("[1,1,2] intersect [2,1,4]"));
		assertEquals("[1,2]", eval("distinct [1,2,1]"));
		assertEquals("[{'a',[1,3]},{'b',[2]}]", eval("group [{'a',1},{'b',2},{'a',3}]"));
		// gc sum adds the values per key: 'a' gives 1 + 3 = 4.
		assertEquals("[{'a',4},{'b',2}]", eval("gc sum [{'a',1},{'b',2},{'a',3}]"));
		assertEquals("2.5", eval("avg [2,3]"));
		assertEquals("3", eval("max [1,3,2]"));
		assertEquals("[1,2,3]", eval("sort [3,1,2]"));
		assertEquals("[]", eval("Range Void Any"));
	}

	@Test
	public void bindingPatternsAndScopes() throws Exception {
		// a variable used twice in a pattern matches equal parts only; constants match themselves
		assertEquals("[1]", eval("[x|{x,x}<-[{1,1},{1,2}]]"));
		assertEquals("['b']", eval("[y|{1,y}<-[{2,'a'},{1,'b'}]]"));
		// a variable bound by an earlier generator is a join condition in a later one
		assertEquals("['b']", eval("[n|{k,n}<-[{1,'a'},{2,'b'}];{k,s}<-[{1,10},{2,20}];s > 15]"));
		// Trace: x=1 gives y=3, and the later x<-[1] matches. x=2 gives y=4, and x<-[1] acts as a
		// join on the bound x, so 2 fails.
		assertEquals("[{1,3}]", eval("[{x,y}|x<-[1,2];y<-[x + 2];x<-[1]]"));
		assertEquals("[2,4]", eval("let k = 2 in [x * k|x<-[1,2]]"));
		assertEquals("[2,3]", eval("map (lambda x (x + 1)) [1,2]"));
		assertEquals("6", eval("fold (+) 0 [1,2,3]"));
		// The else branch would be a type error, but the condition is true, so it is never
		// evaluated.
		assertEquals("'yes'", eval("if (1 < 2) 'yes' (1 + 'a')"));
	}

	@Test
	public void unifyingRenamesBoundVariablesApart() throws Exception {
		ASG a = new ASG("[x|x<-<<a>>; x > y]");
		ASG b = new ASG("[x|x<-<<a>>; x > y]");
		VariableUnifier.unify(a);
		VariableUnifier.unify(b);
		// Unifying two equal trees separately leaves them unequal, so fresh names differ from one
		// call to the next.
		assertNotEquals(a, b);
		// the head takes the generator's new name, the free y keeps its own
		assertEquals(ASG.getVars(ASG.getHead(a.root())), ASG.getVars((Cell) ASG.getGenerators(a.root()).get(0)));
		assertNotEquals("[x]", ASG.getVars(ASG.getHead(a.root())).toString());
		assertTrue(a.toString().endsWith("> y]"));
		// a generator reusing a bound variable joins on it: the name stays shared
		ASG j = new ASG("[n|{k,n}<-<<e,n>>;{k,s}<-<<e,s>>]");
		VariableUnifier.unify(j);
		List gens = ASG.getGenerators(j.root());
		assertEquals(ASG.getVars((Cell) gens.get(0)).get(0), ASG.getVars((Cell) gens.get(1)).get(0));
	}

	@Test
	public void patternRulesRewriteInPlace() throws Exception {
		ASG g = new ASG("[1] ++ ([2] ++ <<a>>)");
		// apply returns true on a match and rewrites the tree in place, re-associating the
		// appends.
		assertTrue(new PatternRule("$x ++ ($y ++ $z)", "($x ++ $y) ++ $z").apply(g.root()));
		assertEquals(new ASG("([1] ++ [2]) ++ <<a>>"), g);
		// A pattern naming $x twice matches only equal arguments, so with 1 and 2 apply returns
		// false.
		assertTrue(!new PatternRule("choose $x $x", "$x").apply(new ASG("choose 1 2").root()));
	}
}
