package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;

/**
 * The extent of a synthetic construct inserted in Phase 1: the element relationships of the
 * schema whose instances it is generated from, and the IQL query each one contributes. The
 * construct's extent is the append of these queries.
 */
class SRASyntheticExtent {

	private String name;
	private List elementRels = new ArrayList();
	private List queries = new ArrayList();

	SRASyntheticExtent(String name) {
		this.name = name;
	}

	/** Appends the extent the query gives over the element relationship elementRel. */
	void append(String elementRel, String query) {
		// The lists stay parallel: index i of each belongs to the same contribution.
		elementRels.add(elementRel);
		queries.add(query);
	}

	String getName() {
		return name;
	}

	/** The IQL query of the whole extent. */
	String getQuery() {
		// The queries are joined with ++, so q1 and q2 give "q1 ++ q2"; with none appended the
		// result is "".
		String q = "";
		for (int i = 0; i < queries.size(); i++)
			q += (i > 0 ? " ++ " : "") + queries.get(i);
		return q;
	}

	void print() {
		QProcLogger.getLogger().fine("[SRASyntheticExtent] " + this);
	}

	public String toString() {
		return name + " from " + elementRels + ": " + getQuery();
	}
}
