package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data of a scheme cell: the scheme <code>&lt;&lt;a,b&gt;&gt;</code> and where it comes from
 * (peer, schema, model, construct) with the type of its values. Empty parts are empty strings.
 * Two string forms: the bare scheme, and the qualified form
 * <code>:peer:schema:model:construct:&lt;&lt;a,b&gt;&gt;:type</code>.
 */
public class SchemeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String peerName = "";
	private String schemaName = "";
	private String modelName = "";
	private String constructName = "";
	private String scheme = "";
	private String type = "";

	/** From a bare scheme or from the qualified form. */
	public SchemeInfo(String scheme) {
		// A qualified string fills every part; a string that does not start with ":" or has no
		// "<<" becomes the bare scheme.
		setFrom(scheme);
	}

	/** A scheme (bare or qualified) of the named schema. */
	public SchemeInfo(String schemaName, String scheme) {
		// The schema name is set after parsing, so it replaces any schema name taken from a
		// qualified string.
		setFrom(scheme);
		setSchemaName(schemaName);
	}

	public SchemeInfo(String peerName, String schemaName, String modelName, String constructName,
			String scheme, String type) {
		setPeerName(peerName);
		setSchemaName(schemaName);
		setModelName(modelName);
		setConstructName(constructName);
		setSchemeString(scheme);
		setType(type);
	}

	private void setFrom(String s) {
		// A null string gives an empty scheme.
		s = s == null ? "" : s.trim();
		int open = s.indexOf("<<");
		// Only a string that starts with ":" and has "<<" after index 0 is read as the qualified
		// form.
		if (s.startsWith(":") && open > 0) {
			// The -1 limit keeps trailing empty fields. For example ":p:s:m:c:<<a,b>>:int" gives
			// "p:s:m:c:", which splits into p, s, m, c and "". With fewer than four fields the
			// names stay empty, but the scheme and type are still read.
			String[] f = s.substring(1, open).split(":", -1);
			if (f.length >= 4) {
				peerName = f[0];
				schemaName = f[1];
				modelName = f[2];
				constructName = f[3];
			}
			// If the brackets do not balance, this is the string length, so the rest becomes the
			// scheme and the type stays empty.
			int close = matchingClose(s, open);
			scheme = s.substring(open, close);
			String rest = s.substring(close);
			if (rest.startsWith(":"))
				type = rest.substring(1).trim();
		} else {
			scheme = s;
		}
	}

	/** End index (exclusive) of the scheme opened at index open. */
	private static int matchingClose(String s, int open) {
		int depth = 0;
		// Each token is two characters, so the loop stops one short of the end and i++ skips the
		// second character. For "<<a,<<b>>>>" the depth goes 1, 2, 1, 0.
		for (int i = open; i < s.length() - 1; i++) {
			if (s.startsWith("<<", i)) {
				depth++;
				i++;
			} else if (s.startsWith(">>", i)) {
				i++;
				if (--depth == 0)
					return i + 1;
			}
		}
		return s.length();
	}

	private static String clean(String s) {
		return s == null ? "" : s;
	}

	public String getPeerName() { return peerName; }
	public String getSchemaName() { return schemaName; }
	public String getModelName() { return modelName; }
	public String getConstructName() { return constructName; }
	/** The construct name (compared with "node", "edge", "constraint"). */
	public String getConstructType() { return constructName; }
	public String getType() { return type; }
	/** The bare scheme. */
	public String getSchemeString() { return scheme; }

	public void setPeerName(String s) { peerName = clean(s); }
	public void setSchemaName(String s) { schemaName = clean(s); }
	public void setModelName(String s) { modelName = clean(s); }
	public void setConstructName(String s) { constructName = clean(s); }
	public void setType(String s) { type = clean(s); }
	/**
	 * Only the scheme is trimmed; the other parts keep their spaces.
	 */
	public void setSchemeString(String s) { scheme = clean(s).trim(); }

	/** The items between the outer << >>; nested schemes stay whole. */
	public String[] getSchemeItems() {
		String s = scheme;
		// The outer brackets are stripped only when both are present. An empty scheme gives one
		// empty item.
		if (s.startsWith("<<") && s.endsWith(">>"))
			s = s.substring(2, s.length() - 2);
		ArrayList items = new ArrayList();
		int depth = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith("<<", i)) { depth++; i++; }
			else if (s.startsWith(">>", i)) { depth--; i++; }
			else if (s.charAt(i) == ',' && depth == 0) {
				items.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		items.add(s.substring(from).trim());
		return (String[]) items.toArray(new String[items.size()]);
	}

	/**
	 * @param qualified true: <code>:peer:schema:model:construct:&lt;&lt;..&gt;&gt;:type</code>;
	 *                  false: the bare scheme
	 */
	public String getSchemeNamesString(boolean qualified) {
		if (!qualified)
			return scheme;
		return ":" + peerName + ":" + schemaName + ":" + modelName + ":" + constructName + ":" + scheme + ":" + type;
	}

	/** True if only the scheme is known. */
	public boolean isBare() {
		// The scheme itself is not checked here.
		return peerName.length() == 0 && schemaName.length() == 0 && modelName.length() == 0
				&& constructName.length() == 0 && type.length() == 0;
	}

	public SchemeInfo copy() {
		return new SchemeInfo(peerName, schemaName, modelName, constructName, scheme, type);
	}

	/** IQL text: the bare scheme, or the qualified form when anything else is known. */
	public String toString() {
		return isBare() ? scheme : getSchemeNamesString(true);
	}

	/**
	 * Only the schema name and scheme count; peer, model, construct and type are ignored. hashCode
	 * uses the same two fields.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SchemeInfo))
			return false;
		SchemeInfo si = (SchemeInfo) o;
		return schemaName.equals(si.schemaName) && scheme.equals(si.scheme);
	}

	public int hashCode() {
		return schemaName.hashCode() * 31 + scheme.hashCode();
	}
}
