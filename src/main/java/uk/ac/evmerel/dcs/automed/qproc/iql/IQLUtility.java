package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers over queries and values used by the result views: which generator binds each variable,
 * the range of a list of values, the items of a scheme string.
 */
public class IQLUtility {

	/**
	 * Variable -> [the text of the generator source that binds it, its position in the pattern],
	 * for the generators of the query's comprehension, in order.
	 */
	public static Map getVarMap(ASG q, boolean schemes) {
		Map m = new LinkedHashMap();
		// A LinkedHashMap keeps the generators' order.
		getHDMVarMap(q, null, m, schemes, false);
		return m;
	}

	/**
	 * Fills out as getVarMap does. With hdmTypes, a variable bound from an HDM edge scheme
	 * <code>&lt;&lt;_,a,b&gt;&gt;</code> is given its node <code>&lt;&lt;a&gt;&gt;</code> or
	 * <code>&lt;&lt;b&gt;&gt;</code> instead of the whole scheme. With schemes, only generators over
	 * schemes count.
	 */
	public static void getHDMVarMap(ASG q, Object context, Map out, boolean schemes, boolean hdmTypes) {
		List gens = ASG.getGenerators(q.root(), true);
		for (int i = 0; i < gens.size(); i++) {
			Cell g = (Cell) gens.get(i);
			Cell src = g.r();
			if (schemes && !src.isScheme())
				continue;
			Cell pattern = g.l().r();
			List vars = pattern.representsTuple() > 0 ? ASG.fromASGTuple(pattern) : Arrays.asList(new Cell[] { pattern });
			String[] items = src.isScheme() ? ((SchemeInfo) src.data()).getSchemeItems() : null;
			for (int k = 0; k < vars.size(); k++) {
				Cell v = (Cell) vars.get(k);
				// The first generator that binds a variable wins. Items of the pattern that are no
				// variables are skipped but still take a position k.
				if (!v.isVarOrSysVar() || out.containsKey(v.data()))
					continue;
				String gen = src.isScheme() ? ((SchemeInfo) src.data()).getSchemeNamesString(false) : src.toString();
				// For an edge scheme <<_,a,b>>, position k takes item k+1: k=0 gives <<a>> and k=1
				// gives <<b>>. An item already in scheme brackets is kept as it is.
				if (hdmTypes && items != null && items.length > 1 && items[0].equals("_") && k + 1 < items.length)
					gen = items[k + 1].startsWith("<<") ? items[k + 1] : "<<" + items[k + 1] + ">>";
				ArrayList l = new ArrayList();
				l.add(gen);
				l.add(Integer.valueOf(k));
				out.put(v.data(), l);
			}
		}
	}

	/** The tuple {min,max} of an evaluated list (or bag or set) of values. */
	public static ASG getRange(ASG values) {
		List items = ASG.fromASGCollection(values.root());
		// An empty collection gives null, not a tuple.
		if (items.isEmpty())
			return null;
		Cell min = (Cell) items.get(0), max = min;
		for (int i = 1; i < items.size(); i++) {
			Cell c = (Cell) items.get(i);
			// Ties keep the earlier item. Both ends are copied so the result shares no cells with
			// the values.
			if (Cell.compareNodes(c, min) < 0) min = c;
			if (Cell.compareNodes(c, max) > 0) max = c;
		}
		ArrayList t = new ArrayList();
		t.add(min.copyOfGraph());
		t.add(max.copyOfGraph());
		return ASG.toASGTuple(t);
	}

	/** The comma items of a scheme string, nested schemes kept whole. */
	public static List parseSchemeStringElements(String scheme) {
		return new ArrayList(Arrays.asList(new SchemeInfo(scheme).getSchemeItems()));
	}
}
