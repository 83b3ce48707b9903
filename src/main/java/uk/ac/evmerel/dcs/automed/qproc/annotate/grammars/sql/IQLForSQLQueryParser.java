package uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.sql;

import java.io.Reader;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * Accepts the IQL a SQL wrapper translates: a scheme, a simple comprehension over schemes (joins
 * by shared variables or equality filters), or count/distinct of one (IQL2SQLTranslator translates
 * no other aggregate).
 */
public class IQLForSQLQueryParser implements QueryParser {

	private static final String[] AGGREGATES = { "count", "distinct" };

	private final Reader in;

	public IQLForSQLQueryParser(Reader in) {
		this.in = in;
	}

	public void parse() throws ParseException {
		Cell c = QueryParser.read(in);
		// Aggregates are stripped in array order, each at most once. So count (distinct q) is
		// accepted, but distinct (count q) is not.
		for (int i = 0; i < AGGREGATES.length; i++)
			if (c.representsFunction(AGGREGATES[i], 1))
				c = c.r();
		if (!c.isScheme())
			QueryParser.checkSimpleComprehension(c);
	}
}
