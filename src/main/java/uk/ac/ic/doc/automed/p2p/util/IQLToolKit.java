package uk.ac.ic.doc.automed.p2p.util;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * String helpers for IQL scheme text. A scheme is written &lt;&lt;a,b&gt;&gt;; a qualified scheme also
 * carries its context, as in :peer:schema:model:construct:&lt;&lt;a,b&gt;&gt;:type.
 */
public class IQLToolKit {

	private static final String OPEN = "<<";
	private static final String CLOSE = ">>";

	private IQLToolKit() {}

	/**
	 * Escapes the characters HTML gives a meaning to.
	 */
	public static String escapeHTML(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The comparison token of an arithmetic comparison name (&gt;, &gt;=, &lt;, &lt;=, =), or null.
	 */
	public static AutoMedQueryToken getPredicateToken(String fname) {
		if (fname == null) return null;
		// Surrounding spaces are ignored, so " >= " gives GREATERTHANEQUAL.
		fname = fname.trim();
		if (fname.equals(">")) return SQLQuery.GREATERTHAN;
		if (fname.equals(">=")) return SQLQuery.GREATERTHANEQUAL;
		if (fname.equals("<")) return SQLQuery.LESSTHAN;
		if (fname.equals("<=")) return SQLQuery.LESSTHANEQUAL;
		if (fname.equals("=")) return SQLQuery.EQUAL;
		return null;
	}

	/**
	 * The scheme of a qualified object name without its context: the outermost
	 * &lt;&lt;...&gt;&gt; part, or the text after the last ':' when there are no brackets.
	 */
	public static String removeSchemeContext(String s) {
		int open = s.indexOf(OPEN);
		if (open >= 0) {
			// The last >> closes the outermost scheme. For example, ":p:s:hdm:node:<<a,b>>:type"
			// gives "<<a,b>>". With no >> after the <<, the rest of the text from the << is
			// returned.
			int close = s.lastIndexOf(CLOSE);
			return close > open ? s.substring(open, close + CLOSE.length()) : s.substring(open);
		}
		// With no brackets, "p:s:x" gives "x". Text without a colon is returned unchanged.
		int colon = s.lastIndexOf(':');
		return colon >= 0 ? s.substring(colon + 1) : s;
	}

	/**
	 * The text without its outer &lt;&lt; and &gt;&gt;.
	 */
	public static String removeSchemeBackets(String s) {
		// Only one outer pair is removed, so "<<a,<<b,c>>>>" gives "a,<<b,c>>".
		s = s.trim();
		if (s.startsWith(OPEN)) s = s.substring(OPEN.length());
		if (s.endsWith(CLOSE)) s = s.substring(0, s.length() - CLOSE.length());
		return s.trim();
	}

	/**
	 * The parts of an HDM scheme (split at its top-level commas), without brackets.
	 */
	public static List splitHDMSchemes(String scheme, boolean removeContext) {
		return splitHDMSchemes(scheme, removeContext, false);
	}

	/**
	 * The parts of an HDM scheme, split at its top-level commas; nested schemes stay whole.
	 * @param removeContext	whether a qualified name first loses its context
	 * @param keepBrackets	whether the parts keep their own brackets
	 */
	public static List splitHDMSchemes(String scheme, boolean removeContext, boolean keepBrackets) {
		String s = removeContext ? removeSchemeContext(scheme) : scheme;
		s = removeSchemeBackets(s);
		List parts = new ArrayList();
		int depth = 0;
		int start = 0;
		// Only commas at depth 0 split. For example, "<<a,<<b,c>>>>" gives "a" and "<<b,c>>" when
		// keepBrackets is set, and "a" and "b,c" when it is not.
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith(OPEN, i)) {
				depth++;
				// Together with the loop's own step, this skips both characters of the bracket.
				i++;
			} else if (s.startsWith(CLOSE, i)) {
				depth--;
				i++;
			} else if (s.charAt(i) == ',' && depth == 0) {
				parts.add(part(s.substring(start, i), keepBrackets));
				start = i + 1;
			}
		}
		// The last part is always added, so text with no commas gives one part.
		parts.add(part(s.substring(start), keepBrackets));
		return parts;
	}

	private static String part(String p, boolean keepBrackets) {
		p = p.trim();
		return keepBrackets ? p : removeSchemeBackets(p);
	}

	/**
	 * The name split on the delimiter, each part trimmed.
	 * @param removeContext	whether a qualified name first loses its context
	 * @param keepBrackets	whether the outer scheme brackets stay on the name
	 */
	public static String[] splitHDMString(String name, String delim, boolean removeContext, boolean keepBrackets) {
		String s = removeContext ? removeSchemeContext(name) : name;
		if (!keepBrackets) s = removeSchemeBackets(s);
		List parts = new ArrayList();
		int start = 0;
		int i;
		// The delimiter is matched as literal text, not as a regular expression.
		while ((i = s.indexOf(delim, start)) >= 0) {
			parts.add(s.substring(start, i).trim());
			start = i + delim.length();
		}
		// A trailing delimiter gives a last empty part: "a," gives "a" and "".
		parts.add(s.substring(start).trim());
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}
