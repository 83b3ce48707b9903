/*
 * Reads the query and hands all checking to the shared comprehension check, so acceptance rests on
 * that check alone.
 */
package uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.simpleComp;

import java.io.Reader;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * Accepts one comprehension over schemes with simple comparison filters,
 * e.g. <code>[{t,y}|{t,y}&lt;-&lt;&lt;pub,year&gt;&gt;;y&gt;2000]</code>.
 */
public class SimpleComp implements QueryParser {

	private final Reader in;

	public SimpleComp(Reader in) {
		this.in = in;
	}

	public void parse() throws ParseException {
		// A bare scheme fails here, since the check first demands a list or bag comprehension.
		QueryParser.checkSimpleComprehension(QueryParser.read(in));
	}
}
