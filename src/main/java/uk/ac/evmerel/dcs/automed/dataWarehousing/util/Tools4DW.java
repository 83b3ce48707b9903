package uk.ac.evmerel.dcs.automed.dataWarehousing.util;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Helpers over IQL graphs used by the query decomposer and the data lineage tool: application
 * spines, list items, the variables of an expression and the parts that are not split further.
 */
public class Tools4DW {

	/**
	 * The application spine of n: n itself, n.l(), n.l().l() ... down to the head, which is the
	 * last element. Element i (but the last) holds argument (size-1-i) as its r().
	 */
	public static ArrayList getArrayList(Cell n) {
		ArrayList spine = new ArrayList();
		Cell c = n;
		// The walk stops at a non-apply cell or at an apply without a left child, and that cell is
		// added as the head. So "f a b" gives [f a b, f a, f], and a non-apply n gives [n].
		while (c.isApply() && c.l() != null) {
			spine.add(c);
			c = c.l();
		}
		spine.add(c);
		return spine;
	}

	/** The items of a list (bag, set) value. */
	public static ArrayList getArray4List(ASG list) {
		return ASG.fromASGCollection(list.root());
	}

	/** The variable cells of c, each name once, in the order they are met. */
	public static ArrayList getAllVarablesFromCell(Cell c) {
		ArrayList vars = new ArrayList();
		ArrayList names = new ArrayList();
		collectVariables(c, vars, names);
		return vars;
	}

	private static void collectVariables(Cell c, ArrayList vars, ArrayList names) {
		if (c == null)
			return;
		if (c.isVarOrSysVar()) {
			// Variables are compared by text, so a name used twice appears once, as the first cell
			// met.
			if (!names.contains(c.text())) {
				names.add(c.text());
				vars.add(c);
			}
			return;
		}
		collectVariables(c.l(), vars, names);
		collectVariables(c.r(), vars, names);
	}

	/**
	 * The first component of the comprehension compRoot, i.e. its head (the part before the bar),
	 * which the decomposer compares with the generator patterns.
	 */
	public static Cell getThe1stComp(Cell compRoot) {
		Cell head = compRoot;
		while (head.representsComprehension())
			head = head.r();
		return head;
	}

	/**
	 * True if c is not split into subqueries: a leaf other than a variable, or a tuple or a list
	 * written out item by item (their items are looked at one by one).
	 */
	public static boolean isAEndCell(Cell c) {
		// A variable leaf is not an end cell; constants and other leaves are.
		if (!c.isApply())
			return !c.isVarOrSysVar();
		return c.representsTuple() > 0 || c.representsCollection();
	}

	/** True if the tuple t has a component (at any tuple depth) that is not an end cell. */
	public static boolean isComplexTuple(Cell t) {
		if (t.representsTuple() <= 0)
			return false;
		ArrayList comps = ASG.fromASGTuple(t);
		for (int i = 0; i < comps.size(); i++) {
			Cell c = (Cell) comps.get(i);
			// Nested tuples are checked recursively. For example, {a,{b,f x}} is complex because
			// "f x" is not an end cell.
			if (!isAEndCell(c) || isComplexTuple(c))
				return true;
		}
		return false;
	}

	/** s with every occurrence of oldStr replaced by newStr (plain text, no patterns). */
	public static String replaceString(String s, String oldStr, String newStr) {
		// An empty oldStr would match at every position, so s is returned unchanged.
		if (oldStr.length() == 0)
			return s;
		StringBuffer b = new StringBuffer();
		int from = 0, at;
		while ((at = s.indexOf(oldStr, from)) >= 0) {
			// For example, replaceString("a.b.c", ".", "::") gives "a::b::c".
			b.append(s, from, at).append(newStr);
			from = at + oldStr.length();
		}
		return b.append(s.substring(from)).toString();
	}
}
