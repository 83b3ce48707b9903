/*
 * Accepts a tree of operators over scheme and comprehension leaves: parse reads the query once,
 * and check walks it recursively, accepting schemes and descending into both operands.
 */
package uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.simpleCompAppendMonus;

import java.io.Reader;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * Accepts schemes and simple comprehensions (see SimpleComp) combined with <code>++</code>,
 * <code>--</code> and <code>intersect</code>.
 */
public class SimpleCompAppendMonus implements QueryParser {

	private final Reader in;

	public SimpleCompAppendMonus(Reader in) {
		this.in = in;
	}

	public void parse() throws ParseException {
		check(QueryParser.read(in));
	}

	private void check(Cell c) throws ParseException {
		if (c.isScheme())
			return;
		// Both spellings of intersect are accepted; in the application cell, c.l().r() is the left
		// operand and c.r() the right.
		if (c.representsFunction("(++)", 2) || c.representsFunction("(--)", 2)
				|| c.representsFunction("(intersect)", 2) || c.representsFunction("intersect", 2)) {
			check(c.l().r());
			check(c.r());
			return;
		}
		// Any other node must pass as a simple comprehension, or its ParseException ends the whole
		// parse.
		QueryParser.checkSimpleComprehension(c);
	}
}
