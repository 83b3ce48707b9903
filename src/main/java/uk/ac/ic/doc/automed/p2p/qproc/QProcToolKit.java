package uk.ac.ic.doc.automed.p2p.qproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.operators.Merge;
import uk.ac.ic.doc.automed.p2p.qproc.funcs.FunctionException;
import uk.ac.ic.doc.automed.p2p.qproc.funcs.rank.Rank;
import uk.ac.ic.doc.automed.p2p.qproc.funcs.rank.RankQual;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * Type mapping, value conversion and ranking for the keyword-query planner.
 */
public final class QProcToolKit {

	/** type bits: types that can be compared share a bit */
	private static final int BIT_STRING = 1, BIT_NUMBER = 2, BIT_INTEGER = 4, BIT_FLOAT = 8, BIT_OTHER = 16;

	private QProcToolKit() {
	}

	/**
	 * integer gives 11, float 12, any other HDM type 13 (string).
	 */
	public static int hdm2IQLType(String hdmType) {
		if (QProcConstants.HDMTYPE_INTEGER.equals(hdmType)) return Cell.INTEGER;
		if (QProcConstants.HDMTYPE_FLOAT.equals(hdmType)) return Cell.FLOAT;
		return Cell.STRING;
	}

	/**
	 * The text of a value converted from one IQL type to another: "3.0" to integer gives "3", 5 to
	 * string gives "'5'", "'2.5'" to float gives "2.5". A value that is not a number stays as it
	 * is when converted to a number type.
	 */
	public static String convertValue(String value, int fromIqlType, int toIqlType) {
		if (value == null) return null;
		String v = value.trim();
		// Strips one pair of enclosing single quotes so a quoted number can be parsed; a lone "'"
		// is too short and stays.
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1);
		// Re-quotes the stripped text, so "'5'" to string gives "'5'", not "''5''".
		if (toIqlType == Cell.STRING) return "'" + v + "'";
		try {
			double d = Double.parseDouble(v);
			// The cast truncates toward zero: "3.7" gives "3" and "-3.7" gives "-3".
			if (toIqlType == Cell.INTEGER) return String.valueOf((long) d);
			if (toIqlType == Cell.FLOAT) return String.valueOf(d);
		} catch (NumberFormatException ex) {
			// A value that is not a number comes back unchanged, untrimmed and with its quotes.
			return value;
		}
		// Reached when the target is neither string, integer nor float; the value comes back
		// unchanged.
		return value;
	}

	/**
	 * A bit mask of the schema-object type: integer and float share the number bit, string has its
	 * own, any other named type its own; the any type (or none) has every bit, so it matches all.
	 */
	public static int translateDTypeToBinary(String schemaObjectTypeName) {
		// ~0 sets every bit, so ANDing it with any mask is nonzero. Integer (6) AND float (10)
		// gives 2, so they are comparable; integer AND string gives 0.
		if (schemaObjectTypeName == null || QProcConstants.HDMTYPE_ANY.equals(schemaObjectTypeName)) return ~0;
		if (QProcConstants.HDMTYPE_INTEGER.equals(schemaObjectTypeName)) return BIT_NUMBER | BIT_INTEGER;
		if (QProcConstants.HDMTYPE_FLOAT.equals(schemaObjectTypeName)) return BIT_NUMBER | BIT_FLOAT;
		if (QProcConstants.HDMTYPE_STRING.equals(schemaObjectTypeName)) return BIT_STRING;
		return BIT_OTHER;
	}

	/**
	 * Sets the rank of an object mapping of a query edge: RankQual over the mapping's type
	 * (1..9), its length and the average match of the mapped objects' k-ranges against the
	 * k-ranges of the edge's keyword nodes.
	 */
	public static void rankEdge(GTree qtree, Edge kedge, ObjectMapping omap) {
		List scores = new ArrayList();
		// Each end of the edge adds at most one score. An end whose node has no k-range adds
		// nothing, so scores may be empty.
		addScore(scores, qtree, kedge.getSource(), omap, omap.getSourceObj());
		addScore(scores, qtree, kedge.getTarget(), omap, omap.getTargetObj());
		omap.setRank(eval(qual(omap.getType(), omap.getLength(), scores)));
	}

	/**
	 * Sets the rank of a query mapping: Rank of its RankQual, the number of keywords it covers and
	 * the number of keywords in the query.
	 */
	public static void rank(GTree qtree, QueryMapping qmap) {
		List scores = new ArrayList();
		Collection k2o = qmap.getK2Nodes();
		int kwc = 0;
		if (k2o != null) {
			for (Iterator it = k2o.iterator(); it.hasNext();) {
				Edge ke = (Edge) it.next();
				kwc++;
				// kwc counts every keyword edge, including those that add no score.
				addScore(scores, qtree, ke.getSource(), qmap, (HDMObject) ke.getTarget());
			}
		}
		Rank r = new Rank("rank");
		r.appendArg(qual(qmap.getType(), qmap.getLength(), scores)).appendArg(new Integer(kwc))
			.appendArg(new Integer(Math.max(1, qtree.getNodeCount())));
		qmap.setRank(eval(r));
	}

	/**
	 * Adds the match of the object's k-range against the keyword node's k-range; nothing when the
	 * node has none. An object without a k-range, or one that does not match, scores the lowest.
	 */
	private static void addScore(List scores, GTree qtree, Node knode, ObjectMapping omap, HDMObject obj) {
		if (knode == null) return;
		Object qr = qtree.getMetadata(knode);
		if (!(qr instanceof KRange)) return;
		Object or = obj != null ? omap.getMetadata(obj) : null;
		double s = or instanceof KRange ? ((KRange) qr).match((KRange) or, null) : KRange.KRANGE_NOT_MATCH;
		// Any match not above 0, including a missing k-range, is replaced by the lower bound, so
		// every scored end adds a positive value.
		scores.add(new Double(s > 0 ? s : RankQual.LBOUND_RANGERANK));
	}

	/**
	 * Builds rankqual(g(q(t(type), length)), h(k(scores...))). The nesting and argument order are
	 * what RankQual is given.
	 */
	private static RankQual qual(int type, int length, List scores) {
		RankQual.t t = new RankQual.t("t");
		// A type of 0 or less ranks as type 1.
		t.appendArg(new Integer(Math.max(1, type)));
		RankQual.q q = new RankQual.q("q");
		q.appendArg(t).appendArg(new Integer(length));
		RankQual.g g = new RankQual.g("g");
		g.appendArg(q);
		RankQual.k k = new RankQual.k("k");
		for (Iterator it = scores.iterator(); it.hasNext();) k.appendArg(it.next());
		RankQual.h h = new RankQual.h("h");
		h.appendArg(k);
		RankQual r = new RankQual("rankqual");
		r.appendArg(g).appendArg(h);
		return r;
	}

	private static double eval(uk.ac.ic.doc.automed.p2p.qproc.funcs.Function f) {
		try {
			// The result must be a Number. A FunctionException is rethrown unchecked as
			// InconsistentException.
			return ((Number) f.eval()).doubleValue();
		} catch (FunctionException ex) {
			throw new InconsistentException("Failed to rank a mapping: " + ex.getMessage());
		}
	}

	/**
	 * Merges the named schemas, two at a time along the shortest pathway between them, into one
	 * schema and returns it.
	 */
	public static Schema mergeSchemas(Collection schemaNames) throws AutoMedException {
		Iterator it = schemaNames.iterator();
		// An empty collection is rejected; a single name returns that schema unmerged.
		if (!it.hasNext()) throw new InconsistentException("No schemas to merge");
		Schema merged = Schema.getSchema((String) it.next());
		while (it.hasNext()) {
			Schema next = Schema.getSchema((String) it.next());
			ArrayList input = new ArrayList();
			input.add(Pathway.findShortestPathway(merged, next));
			Pathway[] result = new Merge().merge(merged, next, input);
			// The merge folds left: ((s1 + s2) + s3) and so on, each step starting from the
			// previous result.
			merged = result[0].getFirstSchema();
		}
		return merged;
	}
}
