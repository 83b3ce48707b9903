package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * A rewrite rule written as two IQL patterns, e.g. <code>$x ++ ($y ++ $z)</code> to
 * <code>($x ++ $y) ++ $z</code>: the <code>$</code> variables of the left side match any sub-tree
 * (the same sub-tree where one is used twice), and the right side is built from what they matched.
 */
public class PatternRule {

	private final Cell lhs;
	private final Cell rhs;

	public PatternRule(String lhs, String rhs) {
		try {
			// A pattern that fails to parse fails when the rule is made, not when it is applied.
			this.lhs = new ASG(lhs).root();
			this.rhs = new ASG(rhs).root();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad pattern rule " + lhs + " -> " + rhs + ": " + e.getMessage(), e);
		}
	}

	/** If c matches the left side, rewrites c in place to the right side and returns true. */
	public boolean apply(Cell c) throws Exception {
		// Bindings are fresh on each call, so a failed match leaves nothing behind.
		Map b = new HashMap();
		if (!match(lhs, c, b))
			return false;
		// c is rewritten in place, so cells that point to it see the result.
		c.mimicThisCell(build(rhs, b));
		return true;
	}

	private static boolean match(Cell p, Cell c, Map b) {
		// A missing child matches only a missing pattern child.
		if (c == null)
			return p == null;
		if (p.isSysVariable()) {
			Cell old = (Cell) b.get(p.data());
			// A variable used twice must match equal sub-trees.
			if (old != null)
				return old.equals(c);
			b.put(p.data(), c);
			return true;
		}
		if (p.tag() != c.tag())
			return false;
		if (p.isApply())
			return match(p.l(), c.l(), b) && match(p.r(), c.r(), b);
		return p.equals(c);
	}

	private static Cell build(Cell p, Map b) {
		if (p.isSysVariable() && b.containsKey(p.data()))
			return ((Cell) b.get(p.data())).copyOfGraph();
		if (p.isApply())
			return new Cell(build(p.l(), b), build(p.r(), b));
		return p.copyOfGraph();
	}
}
