package uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.optimise.Optimiser;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;

/**
 * Flattens nested comprehensions. A generator <code>p &lt;- [e | Q]</code> over a comprehension of
 * the same kind becomes the qualifiers Q, with the parts of e put in for the variables of p in the
 * rest of the outer comprehension; a generator over a one-item list or a one-item tuple pattern
 * is put in the same way; a variable of p that an earlier generator binds becomes a join condition
 * with its part of e. The variables are expected to be unified apart beforehand (query
 * processing does it after reformulation).
 */
public class UnnestOptimiser extends Optimiser {

	public UnnestOptimiser(QueryOptimisationProvider qop) {
		super(qop);
	}

	public boolean optimise(ASG g, QueryProcessorConfiguration qpc) {
		return optimise(g.root(), qpc);
	}

	public boolean optimise(Cell c, QueryProcessorConfiguration qpc) {
		boolean any = false;
		// One unnesting can expose another, so passes repeat until one changes nothing.
		while (unnest(c))
			any = true;
		if (any)
			logger.fine("[Unnest] " + c);
		return any;
	}

	/** One pass over the tree; a comprehension is taken whole (its qualifiers nest as its r()). */
	private boolean unnest(Cell c) {
		if (c == null)
			return false;
		if (!c.representsComprehension())
			return unnest(c.l()) | unnest(c.r());
		boolean changed = unnestComprehension(c);
		// With no qualifiers left the comprehension turns into a collection, so it is walked again
		// as a plain tree.
		if (!c.representsComprehension())
			return unnest(c) | changed;
		List quals = ASG.getQualifiers(c);
		for (int i = 0; i < quals.size(); i++) {
			Cell q = (Cell) quals.get(i);
			changed |= unnest(q.representsGenerator() ? q.r() : q);
		}
		return unnest(ASG.getHead(c)) | changed;
	}

	private boolean unnestComprehension(Cell comp) {
		String kind = (String) comp.spineHead().data();
		List quals = ASG.getQualifiers(comp);
		for (int i = 0; i < quals.size(); i++) {
			Cell q = (Cell) quals.get(i);
			if (!q.representsGenerator())
				continue;
			Cell pattern = q.l().r(), source = q.r();
			List inner = null;
			Cell value = null;
			// Only an inner comprehension of the same kind (list in list, bag in bag, set in set)
			// is flattened.
			if (source.representsComprehension() && kind.equals(source.spineHead().data())) {
				inner = ASG.getQualifiers(source);
				value = ASG.getHead(source);
			} else if (source.representsList() && !source.isNilConstructor() && source.r().isNilConstructor()
					&& kind.equals("LComp")) {
				inner = new ArrayList();
				value = source.l().r();
			}
			if (inner == null)
				continue;
			Map b = new HashMap();
			// If the value does not fit the pattern's shape, this generator is left and the next
			// one is tried.
			if (!bind(pattern, value, b))
				continue;
			ArrayList out = new ArrayList(quals.subList(0, i));
			for (int k = 0; k < inner.size(); k++)
				out.add(((Cell) inner.get(k)).copyOfGraph());
			// a variable an earlier generator binds stays bound there: its part of the value joins it
			for (int k = 0; k < i; k++) {
				List earlier = ((Cell) quals.get(k)).representsGenerator() ? ASG.getVars((Cell) quals.get(k)) : null;
				for (int v = 0; earlier != null && v < earlier.size(); v++)
					if (b.containsKey(earlier.get(v)))
						out.add(new Cell(new Cell(new Cell("(=)"), new Cell((String) earlier.get(v))),
								((Cell) b.remove(earlier.get(v))).copyOfGraph()));
			}
			for (int k = i + 1; k < quals.size(); k++)
				out.add(subst((Cell) quals.get(k), b));
			// Only the first generator that can be unnested is handled per call; the true result
			// makes the caller repeat.
			comp.mimicThisCell(build(kind, out, subst(ASG.getHead(comp), b)));
			return true;
		}
		return false;
	}

	/** Pairs the variables of pattern p with the parts of e; false if e has not the shape of p. */
	private static boolean bind(Cell p, Cell e, Map b) {
		// "_" matches anything and binds nothing.
		if (p.isVarOrSysVar() && p.data() instanceof String) {
			if (!p.data().equals("_"))
				b.put(p.data(), e);
			return true;
		}
		int n = p.representsTuple();
		// Tuples must have the same arity.
		if (n > 0 && e.representsTuple() == n) {
			List ps = ASG.fromASGTuple(p), es = ASG.fromASGTuple(e);
			for (int i = 0; i < n; i++)
				if (!bind((Cell) ps.get(i), (Cell) es.get(i), b))
					return false;
			return true;
		}
		return false;
	}

	private static Cell subst(Cell c, Map b) {
		if (c == null)
			return null;
		if (c.isVarOrSysVar() && b.containsKey(c.data()))
			return ((Cell) b.get(c.data())).copyOfGraph();
		if (c.l() == null && c.r() == null)
			return c.copyOfGraph();
		// Inner nodes are rebuilt with the same tag and data; leaves are copied.
		Cell n = new Cell(c.tag(), subst(c.l(), b), subst(c.r(), b));
		n.setData(c.data());
		return n;
	}

	/** The comprehension of the given kind with these qualifiers and head. */
	private static Cell build(String kind, List quals, Cell head) {
		Cell r = head;
		for (int i = quals.size() - 1; i >= 0; i--)
			r = new Cell(new Cell(new Cell(Cell.KEYWORD, kind), quals.get(i)), r);
		// With no qualifiers the result is the one-item collection of the head: a list for LComp,
		// a Bag for BComp, otherwise a Set.
		if (quals.isEmpty())
			return kind.equals("LComp") ? ASG.toASGList(java.util.Collections.singletonList(head)).root() : ASG
					.toASGCollection(new ArrayList(java.util.Collections.singletonList(head)), kind.equals("BComp")
							? "Bag" : "Set").root();
		return r;
	}
}
