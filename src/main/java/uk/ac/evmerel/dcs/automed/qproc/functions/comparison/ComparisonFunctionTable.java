/*
 * Registers the seven comparison built-ins under their operator names, with the symbolic ones in
 * parentheses, plus like.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.comparison;

import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

public class ComparisonFunctionTable extends FunctionTable {

	public ComparisonFunctionTable() {
		try {
			addFunction("(=)", new Equals());
			addFunction("(>)", new Greater());
			addFunction("(>=)", new GreaterEqual());
			addFunction("(<)", new Less());
			addFunction("(<=)", new LessEqual());
			addFunction("(<>)", new NotEqual());
			
			addFunction("like", new Like());

		} catch (ParseException e1) {
			// A ParseException from any constructor skips every later registration, but the table
			// is still built with the functions added before it.
			e1.printStackTrace();
		}
	}
}
