package uk.ac.evmerel.dcs.automed.qproc.annotate.grammars;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * Recogniser of the IQL subset that a wrapper can run: reads the query text given to its
 * constructor and tells whether the query is in the subset.
 */
public interface QueryParser {

	/** The comparison functions a simple filter may use. */
	List COMPARISONS = Arrays.asList(new String[] { "(=)", "(<>)", "(<)", "(>)", "(<=)", "(>=)", "like" });

	/** Reads the query; ParseException if it is not IQL or not in the subset. */
	void parse() throws ParseException;

	/** True if the query is in the subset. */
	default boolean accepts() {
		// Any ParseException, including a failed read, counts as rejection. The reader is read to
		// its end, so only the first parse or accepts call sees the query.
		try {
			parse();
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/** The query read from r. */
	static Cell read(Reader r) throws ParseException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		try {
			// Reading stops when read returns -1 at the end of the stream, or 0.
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
		} catch (IOException e) {
			throw new ParseException("Cannot read query: " + e.getMessage(), e);
		}
		return new ASG(sb.toString()).root();
	}

	/** A variable, or a tuple (possibly nested) of variables. */
	static boolean isVarPattern(Cell c) {
		if (c.isVarOrSysVar())
			return true;
		// representsTuple gives the tuple's arity; a value below 1 means c is no tuple.
		if (c.representsTuple() < 1)
			return false;
		List items = ASG.fromASGTuple(c);
		for (int i = 0; i < items.size(); i++)
			if (!isVarPattern((Cell) items.get(i)))
				return false;
		return true;
	}

	/** A variable or a constant. */
	static boolean isSimpleTerm(Cell c) {
		return c.isVarOrSysVar() || c.isConstant() || c.isConstructor();
	}

	/** A comparison of two simple terms. */
	static boolean isSimpleFilter(Cell c) {
		// c is ((op a) b): for y>2000 the head is (>), c.l().r() is y and c.r() is 2000.
		return c.isApply() && c.spineArity() == 2 && COMPARISONS.contains(c.spineHead().data())
				&& isSimpleTerm(c.l().r()) && isSimpleTerm(c.r());
	}

	/**
	 * One list or bag comprehension whose generators take variable patterns from schemes, whose
	 * filters are simple comparisons and whose head is a variable pattern or simple term.
	 */
	static void checkSimpleComprehension(Cell c) throws ParseException {
		if (!c.representsListComprehension() && !c.representsBagComprehension())
			throw new ParseException("Not a comprehension: " + c);
		List gens = ASG.getGenerators(c);
		if (gens.isEmpty())
			throw new ParseException("No generator: " + c);
		for (int i = 0; i < gens.size(); i++) {
			Cell g = (Cell) gens.get(i);
			// A generator holds its pattern at l().r() and its source at r().
			if (!isVarPattern(g.l().r()) || !g.r().isScheme())
				throw new ParseException("Generator not over a scheme: " + g);
		}
		List preds = ASG.getPredicates(c);
		for (int i = 0; i < preds.size(); i++)
			if (!isSimpleFilter((Cell) preds.get(i)))
				throw new ParseException("Filter not simple: " + preds.get(i));
		Cell head = ASG.getHead(c);
		// The head may be a tuple of variables or a single constant.
		if (!isVarPattern(head) && !isSimpleTerm(head))
			throw new ParseException("Head not simple: " + head);
	}
}
