package uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers;

import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Simplifications that need no knowledge of the data sources.
 */
public class OptimisationUtility {

	/**
	 * Folds nested ranges (range semantics 11): <code>Range (Range a b) c</code> and
	 * <code>Range a (Range b c)</code> become <code>Range a c</code>, and a range whose bounds are
	 * the same query becomes that query.
	 */
	public static void simplifyRange(Cell root) {
		if (root == null)
			return;
		// Children come first, so inner ranges are folded before this one is looked at.
		simplifyRange(root.l());
		simplifyRange(root.r());
		if (!isRange(root))
			return;
		// Range a b is built as ((Range a) b): the lower bound is l().r() and the upper bound is
		// r().
		Cell lower = root.l().r(), upper = root.r();
		// Range (Range a b) c: the lower bound becomes a.
		if (isRange(lower))
			root.l().set_r(lower.l().r());
		// Range a (Range b c): the upper bound becomes c.
		if (isRange(upper))
			root.set_r(upper.r());
		// Range q q is exactly q.
		if (root.l().r().equals(root.r()))
			root.mimicThisCell(root.r());
	}

	private static boolean isRange(Cell c) {
		return c.representsConstructor("Range") && c.spineArity() == 2;
	}

	/**
	 * Simplifies comprehensions by their qualifiers: a filter that is True, or an equality of two
	 * equal constants, is dropped; a filter that is False, an equality of two different constants
	 * or a generator over an empty collection (or Void) makes the comprehension empty. A
	 * comprehension left with no qualifier is the collection of its head.
	 */
	public static void simplifyBasedOnQualifiers(Cell root) {
		if (root == null)
			return;
		if (!root.representsComprehension()) {
			simplifyBasedOnQualifiers(root.l());
			simplifyBasedOnQualifiers(root.r());
			return;
		}
		// a comprehension is taken whole: its later qualifiers nest as its r()
		List all = ASG.getQualifiers(root);
		for (int i = 0; i < all.size(); i++) {
			Cell q = (Cell) all.get(i);
			// For a generator only its source is simplified, not its pattern.
			simplifyBasedOnQualifiers(q.representsGenerator() ? q.r() : q);
		}
		simplifyBasedOnQualifiers(ASG.getHead(root));
		String kind = (String) root.spineHead().data();
		// Any kind other than BComp or SComp is treated as a list.
		String collection = kind.equals("BComp") ? "Bag" : kind.equals("SComp") ? "Set" : "List";
		// The qualifiers are read again because the calls above may have rewritten them in place.
		List quals = ASG.getQualifiers(root);
		List kept = new ArrayList();
		for (int i = 0; i < quals.size(); i++) {
			Cell q = (Cell) quals.get(i);
			// Only an empty source makes a generator false. Every other generator counts as
			// unknown and is kept.
			int truth = q.representsGenerator() ? (isEmpty(q.r()) ? 0 : -1) : truth(q);
			if (truth == 0) {
				// One false qualifier empties the whole comprehension: [e | x <- [], q] becomes
				// [].
				root.mimicThisCell(ASG.toASGCollection(new ArrayList(), collection).root());
				return;
			}
			if (truth != 1)
				kept.add(q);
		}
		// If nothing was dropped, the tree is left as it was.
		if (kept.size() == quals.size())
			return;
		Cell head = ASG.getHead(root);
		Cell r = head;
		// Building from the last qualifier to the first keeps the first kept qualifier outermost.
		for (int i = kept.size() - 1; i >= 0; i--)
			r = new Cell(new Cell(new Cell(Cell.KEYWORD, kind), kept.get(i)), r);
		if (kept.isEmpty()) {
			ArrayList one = new ArrayList();
			one.add(head);
			r = ASG.toASGCollection(one, collection).root();
		}
		root.mimicThisCell(r);
	}

	private static boolean isEmpty(Cell c) {
		return c.isCollectionNilConstructor() || c.isConstructor("Void");
	}

	/** 1 if the filter is known true, 0 if known false, -1 if it depends on the data. */
	private static int truth(Cell q) {
		if (q.isConstructor("True"))
			return 1;
		if (q.isConstructor("False"))
			return 0;
		if (q.representsFunction("(=)", 2) || q.representsFunction("(<>)", 2)) {
			Cell a = q.l().r(), b = q.r();
			// Any side that is not a constant or boolean, such as a variable, leaves the result
			// unknown.
			if (!(a.isConstant() || a.isBoolean()) || !(b.isConstant() || b.isBoolean()))
				return -1;
			boolean same = a.isNumberType() && b.isNumberType() ? Cell.compareNodes(a, b) == 0 : a.equals(b);
			// Equal sides make (=) true and (<>) false. For example 2 <> 3: the sides differ and
			// the operator is not (=), so the result is 1.
			return same == q.representsFunction("(=)", 2) ? 1 : 0;
		}
		return -1;
	}
}
