/*
 * Accepts a query only when its whole text parses to one bare scheme; any other query raises
 * ParseException.
 */
package uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.schemes;

import java.io.Reader;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * Accepts a single scheme, <code>&lt;&lt;a,b&gt;&gt;</code>.
 */
public class Schemes implements QueryParser {

	private final Reader in;

	public Schemes(Reader in) {
		this.in = in;
	}

	public void parse() throws ParseException {
		// Reading and parsing can themselves throw ParseException before the scheme test runs.
		if (!QueryParser.read(in).isScheme())
			throw new ParseException("Not a single scheme");
	}
}
