package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Base of the model management operators over pathways. Holds the state they share and helpers
 * over the text of transformation queries, which are comprehensions written
 * <code>[{head}|generators;filters]</code>: the head, the qualifiers, generators and filters
 * (each piece followed by ";"), the principal variable of a head, and the objects and
 * transformations a query refers to.
 */
public abstract class Operator {

	protected Schema sourceSchema;
	protected Schema targetSchema;
	/** The pathways (Pathway) the operator reads transformations from. */
	protected ArrayList inputPathway = new ArrayList();
	/** SchemaObject -> the extent (query text) given to it. */
	protected Map extents = new HashMap();
	/** SchemaObject -> the object standing for it in the schema being built. */
	protected Map objects = new HashMap();
	protected List allNodalObjects = new ArrayList();
	protected List allLinkNodalObjects = new ArrayList();
	protected List allConstraintObjects = new ArrayList();
	/** The variable of the parent object in the last link-nodal scheme made. */
	protected String globalParentVar;

	/** Translates a schema into the named model. */
	public Schema modelGen(Schema schema, String targetModelName) throws AutoMedException {
		// Operators that translate between models override this method. The base version always
		// throws.
		throw new NotImplementedException(getClass().getName() + " does no model translation");
	}

	/** Sorts the objects of s by construct class: nodal (1), link-nodal and link (2, 3), constraint (4). */
	protected void categoriseObjects(Schema s) {
		allNodalObjects = new ArrayList();
		allLinkNodalObjects = new ArrayList();
		allConstraintObjects = new ArrayList();
		SchemaObject[] sos = s.getSchemaObjects();
		for (int i = 0; i < sos.length; i++) {
			int c = sos[i].getConstruct().getConstructClass();
			// Construct classes other than 1 to 4 are placed in none of the three lists.
			if (c == 1)
				allNodalObjects.add(sos[i]);
			else if (c == 2 || c == 3)
				allLinkNodalObjects.add(sos[i]);
			else if (c == 4)
				allConstraintObjects.add(sos[i]);
		}
	}

	// ------------------------------------------------------------------ query text

	/** The pieces of a qualifier list split at the ";" that are outside brackets and quotes. */
	private static List split(String quals) {
		ArrayList parts = new ArrayList();
		if (quals == null)
			return parts;
		String q = quals.trim();
		// Only a trailing "]" that closes more than the piece opens is dropped, that is, the
		// bracket ending the whole comprehension. For "{x}<-<<t>>;x>1]" it is dropped, but a
		// trailing "]" that closes a list opened inside the piece is kept.
		if (q.endsWith("]") && depth(q) < 0)
			q = q.substring(0, q.length() - 1);
		int d = 0, from = 0;
		boolean quoted = false;
		for (int i = 0; i < q.length(); i++) {
			char c = q.charAt(i);
			// A quote toggles quoted mode, so a ";" or bracket inside quotes neither splits the
			// text nor changes the depth. For example, "x='a;b'" stays one piece.
			if (c == '\'')
				quoted = !quoted;
			else if (quoted)
				continue;
			else if (c == '[' || c == '{' || c == '(')
				d++;
			else if (c == ']' || c == '}' || c == ')')
				d--;
			else if (c == ';' && d == 0) {
				add(parts, q.substring(from, i));
				from = i + 1;
			}
		}
		// Empty pieces are dropped, so ";;" or a trailing ";" adds nothing, and an empty qualifier
		// list gives an empty list.
		add(parts, q.substring(from));
		return parts;
	}

	private static void add(List parts, String s) {
		if (s.trim().length() > 0)
			parts.add(s.trim());
	}

	/** Opening minus closing brackets of s (negative if it closes more than it opens). */
	private static int depth(String s) {
		int d = 0;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && (c == '[' || c == '{' || c == '('))
				d++;
			else if (!quoted && (c == ']' || c == '}' || c == ')'))
				d--;
		}
		return d;
	}

	private static boolean isGenerator(String piece) {
		return generatorArrow(piece) >= 0;
	}

	/** Position of the top-level "&lt;-" of a generator, -1 if there is none. */
	private static int generatorArrow(String piece) {
		int d = 0;
		// The loop stops one short of the end so that charAt(i + 1) stays in range. A "<-" inside
		// brackets, as in a nested comprehension, is not the top-level arrow.
		for (int i = 0; i + 1 < piece.length(); i++) {
			char c = piece.charAt(i);
			if (c == '[' || c == '{' || c == '(')
				d++;
			else if (c == ']' || c == '}' || c == ')')
				d--;
			else if (d == 0 && c == '<' && piece.charAt(i + 1) == '-')
				return i;
		}
		return -1;
	}

	/** The generators of a qualifier list, each followed by ";". */
	protected String getGenerators(String quals) {
		StringBuffer b = new StringBuffer();
		List parts = split(quals);
		for (int i = 0; i < parts.size(); i++)
			if (isGenerator((String) parts.get(i)))
				b.append(parts.get(i)).append(';');
		// The result is empty when there are no generators. Otherwise every piece ends with ";",
		// including the last.
		return b.toString();
	}

	/** The filters of a qualifier list, each followed by ";". */
	protected String getFilters(String quals) {
		StringBuffer b = new StringBuffer();
		List parts = split(quals);
		for (int i = 0; i < parts.size(); i++)
			if (!isGenerator((String) parts.get(i)))
				b.append(parts.get(i)).append(';');
		return b.toString();
	}

	/** The text inside the head braces of t's query (x,y of [{x,y}|...]); null if it has no head. */
	protected String getQueryHead(Transformation t) throws NotFoundException {
		String f = t.getFunction();
		if (f == null || f.indexOf('|') < 0)
			return null;
		// Everything up to and including the first "|" is the head. "[{x,y}|{x,y}<-<<t>>]" gives
		// "x,y".
		return stripHead(f.substring(0, f.indexOf('|') + 1));
	}

	/** The qualifiers of t's query, without the closing bracket; the whole query if it has no head. */
	protected String getQualifiers(Transformation t) throws NotFoundException {
		String f = t.getFunction();
		if (f == null)
			return null;
		// With no "|" the query is a bare scheme such as "<<t>>", and that is returned whole.
		if (f.indexOf('|') < 0)
			return f;
		String q = f.substring(f.indexOf('|') + 1).trim();
		// Only one trailing "]" is removed: the closing bracket of the comprehension.
		return q.endsWith("]") ? q.substring(0, q.length() - 1) : q;
	}

	/** A head with its "[", "{", "}" and "|" taken off: "[{x,y}|" gives "x,y". */
	private static String stripHead(String head) {
		String h = head.trim();
		if (h.endsWith("|"))
			h = h.substring(0, h.length() - 1).trim();
		if (h.startsWith("["))
			h = h.substring(1).trim();
		// Braces are removed only when they both open and close the text, so "x" and "{x,y}" both
		// end up bare.
		if (h.startsWith("{") && h.endsWith("}"))
			h = h.substring(1, h.length() - 1).trim();
		return h;
	}

	/** The top-level components of a tuple text (braces taken off). */
	private static List components(String tuple) {
		ArrayList l = new ArrayList();
		String t = stripHead(tuple);
		int d = 0, from = 0;
		boolean quoted = false;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (quoted)
				continue;
			else if (c == '[' || c == '{' || c == '(')
				d++;
			else if (c == ']' || c == '}' || c == ')')
				d--;
			else if (c == ',' && d == 0) {
				l.add(t.substring(from, i).trim());
				from = i + 1;
			}
		}
		l.add(t.substring(from).trim());
		return l;
	}

	/**
	 * The expression giving the key of the object a head builds: the value of a link-nodal
	 * object (second component of {parent,value}), else the first component.
	 */
	protected String getPrincipalVariable(String head, int constructClass) {
		if (head == null)
			return "";
		List c = components(head);
		// For link-nodal class 2 the key is the last component, otherwise the first. "{x,y}" gives
		// "y" for class 2 and "x" for class 1.
		return (String) (constructClass == 2 ? c.get(c.size() - 1) : c.get(0));
	}

	/** True if var is one of the variables the generators bind. */
	protected boolean isPatternVariableInGens(String var, String gens) {
		List parts = split(gens);
		for (int i = 0; i < parts.size(); i++) {
			String p = (String) parts.get(i);
			int a = generatorArrow(p);
			if (a >= 0 && variables(p.substring(0, a)).contains(var.trim()))
				return true;
		}
		return false;
	}

	/** The variable names of a pattern such as {x,{y,z}}. */
	private static List variables(String pattern) {
		ArrayList l = new ArrayList();
		// Braces, commas and whitespace all separate names, so "{x,{y,z}}" gives x, y and z at
		// every depth.
		String[] names = pattern.split("[{},\\s]+");
		for (int i = 0; i < names.length; i++)
			if (names[i].length() > 0)
				l.add(names[i]);
		return l;
	}

	/** The generator of query whose source is the scheme of so, as {pattern, source}; null if none. */
	private static String[] generatorOver(SchemaObject so, String query) {
		List parts = split(query.indexOf('|') >= 0 ? query.substring(query.indexOf('|') + 1) : query);
		for (int i = 0; i < parts.size(); i++) {
			String p = (String) parts.get(i);
			int a = generatorArrow(p);
			if (a < 0)
				continue;
			String src = p.substring(a + 2).trim();
			// The source may match either form of so's scheme name.
			if (src.equals(so.getSchemeNamesString(true)) || src.equals(so.getSchemeNamesString(false)))
				return new String[] { p.substring(0, a).trim(), src };
		}
		return null;
	}

	/** The pattern (braces taken off) of the generator of query over so; null if none. */
	protected String findGeneratorVariable(SchemaObject so, String query) {
		String[] g = generatorOver(so, query);
		return g == null ? null : stripHead(g[0]);
	}

	/**
	 * The object of s that the principal variable of the head is drawn from: the scheme the
	 * generator binding it ranges over; null if there is none in s.
	 */
	protected SchemaObject extractHeadObjectFromQuery(int constructClass, String head, String quals, Schema s) {
		String var = getPrincipalVariable(head, constructClass);
		List parts = split(quals);
		for (int i = 0; i < parts.size(); i++) {
			String p = (String) parts.get(i);
			int a = generatorArrow(p);
			// The first generator binding the variable to a "<<...>>" scheme decides the result.
			// Generators over other sources are passed over.
			if (a < 0 || !variables(p.substring(0, a)).contains(var))
				continue;
			String src = p.substring(a + 2).trim();
			if (src.startsWith("<<") && src.endsWith(">>"))
				try {
					// If that scheme is not in s the result is null; later generators are not
					// tried.
					return s.getSchemaObject(src);
				} catch (NotFoundException e) {
					return null;
				}
		}
		return null;
	}

	/** The object of s a query is about: its head's source, or the scheme that is the whole query. */
	protected SchemaObject getHeadObject(int constructClass, Schema s, String query) {
		if (query == null)
			return null;
		// A query with no "|" is taken to be a bare scheme of s.
		if (query.indexOf('|') < 0) {
			try {
				return s.getSchemaObject(query.trim());
			} catch (NotFoundException e) {
				return null;
			}
		}
		String head = query.substring(0, query.indexOf('|') + 1);
		return extractHeadObjectFromQuery(constructClass, head, query.substring(query.indexOf('|') + 1), s);
	}

	// ------------------------------------------------------------------ pathways

	/** The add or extend in the pathways that creates so (or an object of its scheme); null if none does. */
	protected Transformation findAddTransformation(SchemaObject so, ArrayList pathways) throws AutoMedException {
		return findTransformation(so, pathways, true);
	}

	/** The delete or contract in the pathways that removes so; null if none does. */
	protected Transformation findRemoveTransformation(SchemaObject so, ArrayList pathways) throws AutoMedException {
		return findTransformation(so, pathways, false);
	}

	private static Transformation findTransformation(SchemaObject so, ArrayList pathways, boolean add)
			throws AutoMedException {
		if (so == null || pathways == null)
			return null;
		for (int p = 0; p < pathways.size(); p++) {
			Pathway pw = (Pathway) pathways.get(p);
			Transformation[] ts = pw.getTransformations();
			Schema[] ss = pw.getSchemas();
			for (int j = 0; j < ts.length; j++) {
				// A pathway holds one more schema than it has transformations: ts[j] leads from
				// ss[j] to ss[j + 1]. An added object is looked up in the schema after the step,
				// and a removed one in the schema before it, the only one that holds it.
				int action = ts[j].getActionFrom(ss[j]);
				// Actions 1 and 4 are add and extend; 2 and 5 are delete and contract. The first
				// match wins, searching the pathways in list order.
				if (add && (action == 1 || action == 4) && same(so, ts[j].getSchemaObject(ss[j + 1])))
					return ts[j];
				if (!add && (action == 2 || action == 5) && same(so, ts[j].getSchemaObject(ss[j])))
					return ts[j];
			}
		}
		return null;
	}

	/** The same object, or one with the same scheme (as made on another pathway). */
	private static boolean same(SchemaObject a, SchemaObject b) {
		// Matching by scheme lets an object from another pathway's schema stand for this one.
		return a.equals(b) || a.getSchemeNamesString(false).equals(b.getSchemeNamesString(false));
	}

	/** The same pathway walked the other way. */
	protected Pathway invert(Pathway p) {
		Schema[] s = p.getSchemas();
		Schema[] r = new Schema[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = s[s.length - 1 - i];
		return Pathway.createPathway(r);
	}

	/**
	 * The scheme of the link-nodal object so with its referenced objects replaced by those of s
	 * with the same schemes; globalParentVar is set to the variable query binds to the parent.
	 */
	protected Object[] createLinkNodalScheme(String head, String query, SchemaObject so, Schema s) {
		Object[] scheme = so.getSchemeDefinition();
		// The default is the head's first component with a prime, so "{x,y}" gives "x'". Each
		// referenced object that has a generator in the query overwrites it, so the last such
		// reference wins.
		globalParentVar = getPrincipalVariable(head, 1) + "'";
		for (int k = 0; k < scheme.length; k++) {
			if (!(scheme[k] instanceof SchemaObject))
				continue;
			SchemaObject ref = (SchemaObject) scheme[k];
			try {
				// The reference is swapped for the object of s with the same scheme. If s has no
				// such object, the original reference stays.
				scheme[k] = s.getSchemaObject(ref.getSchemeNamesString(false));
			} catch (NotFoundException e) {
				// not in s: the object keeps its own reference
			}
			String v = findGeneratorVariable(ref, query);
			if (v != null)
				globalParentVar = getPrincipalVariable(v, ref.getConstruct().getConstructClass());
		}
		return scheme;
	}

	// ------------------------------------------------------------------ rewriting

	/**
	 * Qualifiers in which each generator over an object of s that a pathway of inputPathway adds
	 * ranges over that add's query instead.
	 */
	protected String rewrite(Schema s, String head, String quals) throws AutoMedException {
		// The head is not used, and no closing bracket is added, unlike shrinkRewrite.
		return unfold(s, quals, true);
	}

	/**
	 * Qualifiers in which each generator over an object of s that a pathway of inputPathway
	 * removes ranges over that removal's query instead; ends with the closing bracket.
	 */
	protected String shrinkRewrite(Schema s, String head, String quals) throws AutoMedException {
		// The "]" is appended so the result can follow a head as a complete comprehension.
		return unfold(s, quals, false) + "]";
	}

	private String unfold(Schema s, String quals, boolean add) throws AutoMedException {
		List parts = split(quals);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			String p = (String) parts.get(i);
			int a = generatorArrow(p);
			if (a >= 0) {
				String src = p.substring(a + 2).trim();
				try {
					SchemaObject so = s.getSchemaObject(src);
					Transformation t = findTransformation(so, inputPathway, add);
					String f = t == null ? null : t.getFunction();
					// A generator is replaced only when its source is a scheme of s and a matching
					// transformation has a query different from that source. "{x}<-<<t>>" with add
					// query Q becomes "{x} <- Q".
					if (f != null && !f.trim().equals(src))
						p = p.substring(0, a).trim() + " <- " + f.trim();
				} catch (NotFoundException e) {
					// not a scheme of s: the generator stays
				}
			}
			// Pieces are joined with ";" and there is no trailing separator, unlike getGenerators.
			if (i > 0)
				b.append(';');
			b.append(p);
		}
		return b.toString();
	}

	/** Qualifiers in which the schemes renamed on the pathways of inputPathway have their new names. */
	protected String renameRewrite(Schema s, String quals) throws AutoMedException {
		String q = quals;
		for (int p = 0; p < inputPathway.size(); p++) {
			Pathway pw = (Pathway) inputPathway.get(p);
			Transformation[] ts = pw.getTransformations();
			Schema[] ss = pw.getSchemas();
			for (int j = 0; j < ts.length; j++)
				if (ts[j].getActionFrom(ss[j]) == 3)
					q = q.replace(ts[j].getSchemaObject(ss[j]).getSchemeNamesString(true), ts[j].getSchemaObject(
							ss[j + 1]).getSchemeNamesString(true));
		}
		return q;
	}
}
