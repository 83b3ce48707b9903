package uk.ac.evmerel.dcs.automed.qproc.evaluate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.functions.comparison.ComparisonFunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationException;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationProvider;

/**
 * The IQL interpreter. Evaluation is strict and works by substitution: a generator binds its
 * pattern to each item of its source and the rest of the comprehension is evaluated with the values
 * put in. Functions come from the standard and comparison tables and those of the configuration;
 * <code>$wrapper w q p</code> asks the wrapper object w for packet p of the result of the source
 * query q. <code>evaluate(Cell)</code> overwrites the cell with its value.
 */
public class Evaluator implements QueryEvaluationProvider {

	protected QueryProcessorConfiguration _qpc;
	protected Map _qpCache;
	protected FunctionTable _ft;
	/**
	 * Set before processConfiguration runs, and kept so that every later processConfiguration adds
	 * it again.
	 */
	private FunctionTable givenTable;

	public Evaluator() {
		this(new QueryProcessorConfiguration());
	}

	public Evaluator(QueryProcessorConfiguration qpc) {
		processConfiguration(qpc);
	}

	/** An evaluator that also knows the functions of ftab. */
	public Evaluator(FunctionTable ftab) {
		givenTable = ftab;
		processConfiguration(new QueryProcessorConfiguration());
	}

	public String getName() {
		return Evaluator.class.getName();
	}

	public QueryProcessorConfiguration getConfiguration() {
		return _qpc;
	}

	/** Takes the configuration and gathers the function tables it names. */
	protected void processConfiguration(QueryProcessorConfiguration qpc) {
		_qpc = qpc;
		// The table is rebuilt on each call, so tables from an earlier configuration do not
		// linger.
		FunctionTable ft = new StandardFunctionTable();
		ft.addAll(new ComparisonFunctionTable());
		if (givenTable != null)
			ft.addAll(givenTable);
		List l = qpc.getFunctionTables();
		for (int i = 0; i < l.size(); i++)
			ft.addAll((FunctionTable) l.get(i));
		_ft = ft;
	}

	/** Under range semantics 11 a <code>Range lower upper</code> is answered by its lower bound. */
	protected void rangeSimplifications(ASG g) {
		simplifyRanges(g.root());
	}

	private static void simplifyRanges(Cell c) {
		if (c == null)
			return;
		if (c.representsConstructor("Range") && c.spineArity() == 2) {
			Cell lower = c.l().r();
			// A Void lower bound becomes the empty list. The cell is overwritten in place and then
			// visited again, since the lower bound may hold Range cells itself.
			c.mimicThisCell(lower.isConstructor("Void") ? ASG.emptyList().root() : lower);
			simplifyRanges(c);
			return;
		}
		simplifyRanges(c.l());
		simplifyRanges(c.r());
	}

	public void evaluate(ASG g, QueryProcessorConfiguration qpc) throws QueryEvaluationException {
		processConfiguration(qpc);
		try {
			if (qpc.getRangeSemantics() == QueryProcessorConfiguration.RANGE)
				rangeSimplifications(g);
			evaluate(g.root());
			// Skipped when evaluation throws.
			_ft.reinitialise();
		} catch (TypeException e) {
			throw new QueryEvaluationException("Type error: " + e.getMessage(), e);
		} catch (QProcException e) {
			throw new QueryEvaluationException("Evaluation failed: " + e.getMessage(), e);
		}
	}

	/** Evaluates one part (e.g. the pending wrapper call at the tail of a paged result). */
	public void evaluateIncrementally(Cell cell, QueryProcessorConfiguration qpc) throws QueryEvaluationException {
		// Only the configuration is replaced; the function tables stay those of the last
		// processConfiguration.
		_qpc = qpc;
		try {
			evaluate(cell);
		} catch (QProcException e) {
			throw new QueryEvaluationException("Evaluation failed: " + e.getMessage(), e);
		}
	}

	/** Reduces c to its value, in place. */
	public void evaluate(Cell c) throws TypeException, QProcException {
		Cell v = eval(c);
		// eval may return a different cell. Copying it into c makes the value visible to everyone
		// holding c.
		if (v != c)
			c.mimicThisCell(v);
	}

	/** Reduces c in place far enough to see its outermost constructor (here: to its value). */
	public void weakHeadNF(Cell c) throws TypeException, QProcException {
		// Evaluation is strict, so the head normal form here is the full value.
		evaluate(c);
	}

	// ------------------------------------------------------------------ reduction

	private boolean isFunctionName(Cell c) {
		return (c.isFunction() || c.isVariable() || c.isSysVariable()) && c.data() instanceof String
				&& _ft.contains((String) c.data());
	}

	/** The value of the closed term c (c itself when it is one). */
	protected Cell eval(Cell c) throws TypeException, QProcException {
		switch (c.tag()) {
		case Cell.APPLY:
			return evalApply(c);
		case Cell.SCHEME:
			throw new QProcException("The scheme " + c + " has no extent here: run the query through the query processor");
		case Cell.VARIABLE:
		case Cell.FUNCTION:
			if (isFunctionName(c))
				return c;
			throw new QProcException(c.isFunction() ? "Unknown function " + c : "Unbound variable " + c);
		case Cell.SYSVARIABLE:
			// $wrapper passes through here; evalApply handles it when it heads a three-argument
			// call. Non-String data is returned as is.
			if (c.data() instanceof String && !isFunctionName(c) && !"$wrapper".equals(c.data()))
				throw new QProcException("Unbound variable " + c);
			return c;
		default:
			return c;
		}
	}

	private Cell evalApply(Cell c) throws TypeException, QProcException {
		if (c.representsCollection())
			return evalCollection(c);
		if (c.representsComprehension())
			return evalComprehension(c);
		if (c.representsLet()) {
			Map b = new HashMap();
			// The value is evaluated before matching; the body is evaluated after substitution.
			if (!match(c.l().l().r(), eval(c.l().r()), b))
				throw new TypeException("let pattern does not match: " + c);
			return eval(subst(c.r(), b));
		}
		if (c.representsGenerator())
			throw new QProcException("A generator outside a comprehension: " + c);
		Cell h = c.spineHead();
		List args = c.spineArguments();
		if (h.isConstructor()) {
			// Arguments are evaluated and the spine is rebuilt left to right, e.g. Tuple2 a b
			// becomes (Tuple2 a') b'.
			Cell r = h;
			for (int i = 0; i < args.size(); i++)
				r = new Cell(r, eval((Cell) args.get(i)));
			return r;
		}
		if (h.isLambda()) {
			Map b = new HashMap();
			// Only the first argument feeds the lambda; the remaining arguments are applied to its
			// result.
			if (!match(h.l(), eval((Cell) args.get(0)), b))
				throw new TypeException("Argument does not match the lambda pattern: " + c);
			return applyRest(eval(subst(h.r(), b)), args, 1);
		}
		if ("$wrapper".equals(h.data()) && args.size() == 3)
			return callWrapper((Cell) args.get(0), (Cell) args.get(1), (Cell) args.get(2));
		if (isFunctionName(h)) {
			BuiltInFunction f = _ft.getFunction((String) h.data());
			int n = f.getArity();
			if (args.size() < n)
				return c; // a partial application is a function value
			Cell[] a = new Cell[n];
			// Copies are passed because perform evaluates its arguments in place; without them the
			// caller's term would be overwritten.
			for (int i = 0; i < n; i++)
				a[i] = ((Cell) args.get(i)).copyOfGraph();
			Cell r = f.perform(a, this);
			// The result is evaluated, then any arguments past the arity are applied: a
			// one-argument function given three arguments applies the result to arguments 1 and 2.
			return applyRest(eval(r), args, n);
		}
		if (h.tag() == Cell.KEYWORD) // e.g. a let whose value is applied
			return eval(new Cell(eval(c.l()), c.r()));
		if (h.isVarOrSysVar() || h.isFunction())
			throw new QProcException("Unknown function " + h);
		throw new TypeException("Cannot apply " + h + " in " + c);
	}

	/** Applies f to the arguments from index from on. */
	private Cell applyRest(Cell f, List args, int from) throws TypeException, QProcException {
		if (from >= args.size())
			return f;
		Cell r = f;
		// The remaining arguments are left unevaluated here; eval of the rebuilt application
		// handles them.
		for (int i = from; i < args.size(); i++)
			r = new Cell(r, args.get(i));
		return eval(r);
	}

	/** A list, bag or set: items evaluated, a tail that is no constructor evaluated and followed. */
	private Cell evalCollection(Cell c) throws TypeException, QProcException {
		ArrayList items = new ArrayList();
		String kind = null;
		while (true) {
			if (c.isCollectionNilConstructor()) {
				// An empty collection with no items before it keeps its own Nil kind.
				if (kind == null)
					return c;
				break;
			}
			if (c.isApply() && c.representsCollection()) {
				String cons = (String) c.spineHead().data();
				// The kind comes from the first letter of the constructor: BCons gives Bag, SCons
				// Set, Cons List. The last cons seen decides the kind.
				kind = cons.startsWith("B") ? "Bag" : cons.startsWith("S") ? "Set" : "List";
				items.add(eval(c.l().r()));
				c = c.r();
			} else {
				// A tail that is a computed expression, such as an append call, is evaluated and
				// the walk goes on through its result.
				Cell t = eval(c);
				if (!t.representsCollection())
					throw new TypeException("The tail of a collection is no collection: " + t);
				c = t;
			}
		}
		return ASG.toASGCollection(items, kind).root();
	}

	private Cell evalComprehension(Cell c) throws TypeException, QProcException {
		String kind = (String) c.spineHead().data();
		List quals = ASG.getQualifiers(c);
		ArrayList out = new ArrayList();
		comprehend(quals, 0, ASG.getHead(c), out);
		if (kind.equals("SComp"))
			return ASG.toASGCollection(StandardFunctionTable.distinct(out), "Set").root();
		return ASG.toASGCollection(out, kind.equals("BComp") ? "Bag" : "List").root();
	}

	private void comprehend(List quals, int i, Cell head, List out) throws TypeException, QProcException {
		if (i == quals.size()) {
			out.add(eval(head));
			return;
		}
		Cell q = (Cell) quals.get(i);
		if (q.representsGenerator()) {
			// The source is evaluated again for each binding of the earlier generators.
			Cell src = eval(q.r());
			if (!src.representsCollection())
				throw new TypeException("A generator over " + src + ", which is no collection");
			List items = ASG.fromASGCollection(src);
			for (int k = 0; k < items.size(); k++) {
				Map b = new HashMap();
				// Items that do not match are skipped, not reported. A variable bound earlier has
				// been replaced by its value, so it acts as a join filter.
				if (!match(q.l().r(), (Cell) items.get(k), b))
					continue;
				ArrayList rest = new ArrayList();
				// Bindings are put into the remaining qualifiers and head, and comprehend restarts
				// at index 0 on the rewritten list.
				Cell h = substQualifiers(quals, i + 1, head, b, rest);
				comprehend(rest, 0, h, out);
			}
		} else if (truth(eval(q))) {
			comprehend(quals, i + 1, head, out);
		}
	}

	private static boolean truth(Cell c) throws TypeException {
		if (c.isConstructor("True"))
			return true;
		if (c.isConstructor("False"))
			return false;
		// A filter that gives no Boolean is a type error, not false.
		throw new TypeException("A filter gave " + c + ", which is no Boolean");
	}

	// ------------------------------------------------------------------ patterns and substitution

	private static boolean isPatternVar(Cell p) {
		// A function-tagged name counts as a variable unless it starts with (, so operators such
		// as (=) are never pattern variables.
		return (p.isVarOrSysVar() || (p.isFunction() && !((String) p.data()).startsWith("(")))
				&& p.data() instanceof String;
	}

	/** Binds the variables of pattern p to the parts of value v; false if they do not match. */
	protected boolean match(Cell p, Cell v, Map b) {
		if (isPatternVar(p)) {
			String name = (String) p.data();
			// _ matches anything and binds nothing.
			if (name.equals("_"))
				return true;
			if (b.containsKey(name))
				return sameValue((Cell) b.get(name), v);
			b.put(name, v);
			return true;
		}
		int n = p.representsTuple();
		if (n > 0) {
			// A one-tuple pattern matches a value that is no one-tuple by matching its sole item
			// against the whole value.
			if (n == 1 && v.representsTuple() != 1)
				return match(p.r(), v, b);
			if (v.representsTuple() != n)
				return false;
			List ps = ASG.fromASGTuple(p), vs = ASG.fromASGTuple(v);
			for (int i = 0; i < n; i++)
				if (!match((Cell) ps.get(i), (Cell) vs.get(i), b))
					return false;
			return true;
		}
		// Any other pattern cell is a constant, compared by value.
		return sameValue(p, v);
	}

	private static boolean sameValue(Cell a, Cell b) {
		// Numbers are compared with compareNodes rather than equals, so numbers of different types
		// may still match.
		if (a.isNumberType() && b.isNumberType())
			return Cell.compareNodes(a, b) == 0;
		return a.equals(b);
	}

	private static Map without(Map b, Cell pattern) {
		List vars = ASG.getVars(pattern);
		if (pattern.isFunction() && !((String) pattern.data()).startsWith("("))
			vars = java.util.Collections.singletonList(pattern.data());
		boolean any = false;
		for (int i = 0; i < vars.size() && !any; i++)
			any = b.containsKey(vars.get(i));
		// When the pattern rebinds none of the names, b itself is returned, with no copy.
		if (!any)
			return b;
		Map m = new HashMap(b);
		for (int i = 0; i < vars.size(); i++)
			m.remove(vars.get(i));
		return m;
	}

	/** c with the bound variables replaced by their values; inner binders hide outer names. */
	protected Cell subst(Cell c, Map b) {
		// With nothing to substitute, c is returned shared, not copied.
		if (c == null || b.isEmpty())
			return c;
		if (isPatternVar(c))
			return b.containsKey(c.data()) ? (Cell) b.get(c.data()) : c;
		if (c.isLambda())
			return new Cell(Cell.LAMBDA, c.l(), subst(c.r(), without(b, c.l())));
		if (c.representsComprehension()) {
			Cell q = c.l().r();
			Cell q2;
			if (q.representsGenerator()) {
				// a bound variable in a generator pattern is a join condition, not a new binding
				q2 = new Cell(new Cell(q.l().l(), subst(q.l().r(), b)), subst(q.r(), b));
			} else {
				q2 = subst(q, b);
			}
			return new Cell(new Cell(c.l().l(), q2), subst(c.r(), b));
		}
		if (c.representsLet()) {
			Cell x = c.l().l().r();
			// The let value sees the outer bindings; the body loses the names the let rebinds.
			return new Cell(new Cell(c.l().l(), subst(c.l().r(), b)), subst(c.r(), without(b, x)));
		}
		if (!c.isApply())
			return c;
		Cell l = subst(c.l(), b), r = subst(c.r(), b);
		// Unchanged subtrees are shared rather than rebuilt.
		return l == c.l() && r == c.r() ? c : new Cell(l, r);
	}

	/**
	 * Substitutes b into the qualifiers from index from (generator patterns too: a variable bound
	 * earlier is matched against its value) and into the head, putting them in out.
	 */
	private Cell substQualifiers(List quals, int from, Cell head, Map b, List out) {
		for (int i = from; i < quals.size(); i++) {
			Cell q = (Cell) quals.get(i);
			if (q.representsGenerator())
				out.add(new Cell(new Cell(q.l().l(), subst(q.l().r(), b)), subst(q.r(), b)));
			else
				out.add(subst(q, b));
		}
		return subst(head, b);
	}

	// ------------------------------------------------------------------ wrappers

	private Cell callWrapper(Cell w, Cell q, Cell packet) throws QProcException {
		Object wrapper = w.data();
		try {
			// The method is found by name on the runtime class, so any object with
			// executeSourceIQL(ASG, QueryProcessorConfiguration, int) can serve as the wrapper.
			Method m = wrapper.getClass().getMethod("executeSourceIQL", new Class[] { ASG.class,
					QueryProcessorConfiguration.class, int.class });
			ASG r = (ASG) m.invoke(wrapper, new Object[] { new ASG(q), _qpc, Integer.valueOf(packet.getInt()) });
			// The result is evaluated, so a wrapper call left inside it is evaluated too.
			return eval(r.root());
		} catch (InvocationTargetException e) {
			// A QProcException from the wrapper is rethrown unwrapped, keeping its message.
			if (e.getCause() instanceof QProcException)
				throw (QProcException) e.getCause();
			throw new QProcException("The wrapper failed: " + e.getCause(), e.getCause());
		} catch (NoSuchMethodException e) {
			throw new QProcException("No wrapper object in $wrapper call: " + wrapper);
		} catch (IllegalAccessException e) {
			throw new QProcException("Cannot call the wrapper " + wrapper, e);
		}
	}
}
