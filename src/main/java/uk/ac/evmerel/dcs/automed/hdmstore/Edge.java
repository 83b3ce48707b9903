package uk.ac.evmerel.dcs.automed.hdmstore;

import java.util.ArrayList;

/**
 * An instance of an HDM edge to be stored: its name, its type in scheme form (e.g.
 * <<column,table>>) and the spans it joins, in order: nodes or other edges.
 */
public class Edge {

	private String name;
	private String type;
	private ArrayList path;

	/**
	 * @param pName  the edge name
	 * @param pType  the edge type, in scheme form or as [a,b]
	 * @param pSpans the Span of each node or edge joined, in order
	 */
	public Edge(String pName, String pType, ArrayList pSpans) {
		name = pName;
		// The type is normalised here, so equal types compare equal as strings.
		type = returnInternalSeperators(pType);
		path = pSpans;
	}

	public String name() {
		return name;
	}

	public String type() {
		return type;
	}

	public ArrayList path() {
		return path;
	}

	/**
	 * The values of the joined spans as a tuple, e.g. {t1,c1}.
	 */
	public String edgeValueAsString() {
		StringBuffer sb = new StringBuffer("{");
		// Values are joined in path order; an empty path gives "{}". Each element must be a Span,
		// or the cast fails.
		for (int i = 0; i < path.size(); i++)
			sb.append(i > 0 ? "," : "").append(((Span) path.get(i)).value());
		return sb.append("}").toString();
	}

	/**
	 * An edge type as the store keeps it: in scheme form <<a,b>>, without blanks; [a,b] is
	 * taken as <<a,b>>.
	 */
	public static String returnInternalSeperators(String schemeType) {
		// For example, " [ a , b ] " becomes "<<a,b>>" and "<< a , b >>" becomes "<<a,b>>".
		String s = schemeType.trim().replaceAll("\\s*,\\s*", ",");
		if (s.startsWith("[") && s.endsWith("]"))
			s = "<<" + s.substring(1, s.length() - 1).trim() + ">>";
		return s.replaceAll("<<\\s+", "<<").replaceAll("\\s+>>", ">>");
	}
}
