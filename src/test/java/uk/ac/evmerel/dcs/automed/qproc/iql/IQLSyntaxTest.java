/*
 * Checks the IQL parser and printer. roundTrip parses text, prints the tree and parses the print
 * again, asserting the two trees are equal, so every case tests both directions. The tests then
 * inspect tree shape through Cell accessors such as l, r, tag, data and the represents predicates,
 * and through ASG helpers. They cover comprehensions, collections, qualified schemes, literals,
 * operator precedence, the positions reported in syntax errors, and the annotation grammars that
 * accept subsets of IQL.
 */
package uk.ac.evmerel.dcs.automed.qproc.iql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.schemes.Schemes;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.simpleCompAppendMonus.SimpleCompAppendMonus;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.sql.IQLForSQLQueryParser;

public class IQLSyntaxTest {

	/** Parses, prints, and checks that the print parses to an equal tree. */
	private static ASG roundTrip(String iql) throws ParseException {
		ASG g = new ASG(iql);
		ASG again = new ASG(g.toString());
		assertEquals(iql + " printed as " + g, g, again);
		return g;
	}

	@Test
	public void comprehensionWithGeneratorsFiltersAndLet() throws Exception {
		// The comprehension has two generators, two filters and a pair as its head. The first
		// generator's pattern variables are [x, y], and listOfSchemes(true) lists both schemes in
		// the order written.
		ASG g = roundTrip("let k = 3 in [{x,z}|{x,y}<-<<_,a,b>>;{y,z}<-<<_,b,c>>;x > k;(member [1,2] z)]");
		Cell let = g.root();
		assertTrue(let.representsLet());
		Cell comp = let.r();
		assertTrue(comp.representsListComprehension());
		assertEquals(2, ASG.getGenerators(comp).size());
		assertEquals(2, ASG.getPredicates(comp).size());
		assertEquals(2, ASG.getHead(comp).representsTuple());
		assertEquals("[x, y]", ASG.getVars((Cell) ASG.getGenerators(comp).get(0)).toString());
		assertTrue(((Cell) ASG.getPredicates(comp).get(0)).representsFunction("(>)", 2));
		assertEquals("[<<_,a,b>>, <<_,b,c>>]", g.listOfSchemes(true).toString());
		// the parenthesised form is a list comprehension too; bag and set comprehensions
		assertEquals(new ASG("[x|x<-<<a>>]"), new ASG("(x|x<-<<a>>)"));
		assertTrue(roundTrip("{|x | x <- <<a>>|}").root().representsBagComprehension());
		assertTrue(roundTrip("<|x | x <- <<a>>|>").root().representsSetComprehension());
		// The application is curried as (map lambda) <<m,s>>, so root.l().r() reaches the lambda.
		assertTrue(roundTrip("map lambda {m,s} {s} <<m,s>>").root().l().r().isLambda());
	}

	@Test
	public void listsBagsSetsAndTuples() throws Exception {
		ASG l = roundTrip("[1,'a',{2,3},[]]");
		// fromASGList yields one cell per element: here the third is a 2-tuple and the fourth the
		// nil constructor.
		List items = ASG.fromASGList(l);
		assertEquals(4, items.size());
		assertEquals(2, ((Cell) items.get(2)).representsTuple());
		assertTrue(((Cell) items.get(3)).isNilConstructor());
		assertEquals("[1,'a',{2,3},[]]", l.toString());
		// Braces around a single item give a 1-tuple, whereas {||} and <||> give the empty bag and
		// the empty set.
		assertEquals(1, roundTrip("{x}").root().representsTuple());
		assertEquals(ASG.emptyBag(), roundTrip("{||}"));
		assertEquals(ASG.emptySet(), roundTrip("<||>"));
		// toASGCollection turns the list's cells into a bag tree, and printing then reparsing that
		// bag gives an equal tree.
		ASG bag = ASG.toASGCollection(ASG.fromASGList(new ASG("[1,2]")), "Bag");
		assertTrue(bag.root().representsBag());
		assertEquals(bag, new ASG(bag.toString()));
	}

	@Test
	public void schemesInBothForms() throws Exception {
		ASG bare = roundTrip("<<dept,name>>");
		// A scheme cell's data is a SchemeInfo. The qualified string has the form
		// :peer:schema:model:construct:<<items>>:type, so an unqualified scheme prints with five
		// empty leading fields and an empty type.
		SchemeInfo si = (SchemeInfo) bare.root().data();
		assertEquals("<<dept,name>>", si.getSchemeNamesString(false));
		assertEquals(":::::<<dept,name>>:", si.getSchemeNamesString(true));
		assertEquals("name", si.getSchemeItems()[1]);

		ASG q = roundTrip(":p1:univ:sql:column:<<dept,name>>:varchar");
		si = (SchemeInfo) q.root().data();
		assertEquals("p1", si.getPeerName());
		assertEquals("univ", si.getSchemaName());
		assertEquals("sql", si.getModelName());
		assertEquals("column", si.getConstructType());
		assertEquals("varchar", si.getType());
		assertEquals(":p1:univ:sql:column:<<dept,name>>:varchar", si.getSchemeNamesString(true));
		// the qualified form with empty fields and no type, as keys are built, is read back
		si = (SchemeInfo) roundTrip("[x|x<-::univ:sql:table:<<dept>>:]").root().l().r().r().data();
		assertEquals("univ", si.getSchemaName());
		assertEquals("table", si.getConstructType());
		assertEquals(new SchemeInfo("::univ:sql:table:<<dept>>:"), si);
		// nested and colon-joined items
		assertEquals("<<_,<<e>>,a>>", roundTrip("<<_,<<e>>,a>>").toString());
		// Colons inside an item do not split it, so three items remain; likewise the URL below
		// stays one item with its slashes and hash.
		assertEquals(3, ((SchemeInfo) roundTrip("<<rdfs:Domain,owl:c1,owl:p1>>").root().data()).getSchemeItems().length);
		assertEquals("http://a.org/f#Person",
				((SchemeInfo) roundTrip("<<http://a.org/f#Person>>").root().data()).getSchemeItems()[0]);
	}

	@Test
	public void numbersStringsAndDates() throws Exception {
		assertEquals(11, roundTrip("42").root().tag());
		assertEquals(-7, roundTrip("-7").root().getInt());
		assertEquals(12, roundTrip("2.5").root().tag());
		assertEquals("'it is'", roundTrip("'it is'").root().text());
		// The quoted timestamp parses to a date cell holding a Calendar. Calendar.MONTH counts
		// from zero, so February is 1.
		Cell d = roundTrip("'2004-02-29 13:45:00'").root();
		assertTrue(d.isDate());
		Calendar c = (Calendar) d.data();
		assertEquals(1, c.get(Calendar.MONTH));
		assertEquals(29, c.get(Calendar.DATE));
		assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
		// a negative number after an operand is a subtraction
		assertTrue(roundTrip("x -1").root().representsFunction("(-)", 2));
		// 2 and 2.0 compare as equal, strings compare in order, and tuples compare on their first
		// differing part: 'b' > 'a'.
		assertEquals(0, Cell.compareNodes(new ASG("2").root(), new ASG("2.0").root()));
		assertTrue(Cell.compareNodes(new ASG("'a'").root(), new ASG("'b'").root()) < 0);
		assertTrue(Cell.compareNodes(new ASG("{1,'b'}").root(), new ASG("{1,'a'}").root()) > 0);
	}

	@Test
	public void infixOperatorsAndFunctions() throws Exception {
		// ++ and -- share one level and group to the left, so this parses as ([1] ++ [2]) -- [3].
		// The root is the -- application, and its first argument, c.l().r(), is the ++.
		Cell c = roundTrip("[1] ++ [2] -- [3]").root();
		assertTrue(c.representsFunction("(--)", 2));
		assertTrue(c.l().r().representsFunction("(++)", 2));
		assertEquals(roundTrip("(++) a b"), roundTrip("a ++ b"));
		assertEquals(roundTrip("(=) a b"), roundTrip("a == b"));
		assertTrue(roundTrip("x union y").root().representsFunction("(union)", 2));
		Cell app = roundTrip("count (distinct <<a>>) = 3").root();
		assertTrue(app.representsFunction("(=)", 2));
		assertTrue(app.l().r().representsFunction("count", 1));
		assertEquals(8, app.l().r().l().tag());
		assertEquals(7, roundTrip("x").root().tag());
		assertEquals(10, roundTrip("$x").root().tag());
		assertTrue(roundTrip("Range Void Any").root().representsConstructor("Range"));
		// -> groups to the right: String -> (Integer -> List a).
		Cell t = roundTrip("String -> Integer -> List a").root();
		assertTrue(t.representsArrow());
		assertTrue(t.r().representsArrow());
		// application binds tighter than infix operators, and these share one level
		assertEquals(new ASG("(f x) ++ (g y)"), new ASG("f x ++ g y"));
	}

	@Test
	public void syntaxErrorsGiveTheirPosition() {
		// Each truncated input must raise a ParseException whose message contains "position" and a
		// number; (?s) lets . match across line breaks.
		String[] bad = { "[1,2", "[x|x<-]", "{1,2", "<<a", "1 ++", "'open" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new ASG(bad[i]);
				fail(bad[i]);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().matches("(?s).*position \\d+.*"));
			}
		}
		try {
			// Counting from 0, the unmatched second ] is at index 8, which the message must
			// report.
			new ASG("[1, 2 ] ]");
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("position 8"));
		}
	}

	@Test
	public void annotationGrammarsRecogniseTheirSubsets() {
		// Schemes accepts a bare scheme only. IQLForSQLQueryParser accepts comprehensions over
		// schemes with comparison filters, under count too, but not a generator over a literal
		// list or a filter applying f. SimpleCompAppendMonus accepts ++ and -- over schemes and
		// comprehensions, but not union.
		assertTrue(new Schemes(new StringReader("<<a,b>>")).accepts());
		assertFalse(new Schemes(new StringReader("[x|x<-<<a>>]")).accepts());
		String join = "[{n,s}|{d,n}<-<<dept,name>>;{d2,s}<-<<dept,size>>;d = d2;s > 10]";
		assertTrue(new IQLForSQLQueryParser(new StringReader(join)).accepts());
		assertTrue(new IQLForSQLQueryParser(new StringReader("count " + join)).accepts());
		assertFalse(new IQLForSQLQueryParser(new StringReader("[x|x<-[1,2]]")).accepts());
		assertFalse(new IQLForSQLQueryParser(new StringReader("[x|x<-<<a>>; f x]")).accepts());
		assertTrue(new SimpleCompAppendMonus(new StringReader("<<a>> ++ ([x|x<-<<b>>] -- <<c>>)")).accepts());
		assertFalse(new SimpleCompAppendMonus(new StringReader("<<a>> union <<b>>")).accepts());
	}
}
