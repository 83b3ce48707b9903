package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.modelmanagement.XMLDSSModelDef;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.wrappers.IQLTranslator;
import uk.ac.evmerel.dcs.automed.wrappers.TranslationException;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * Translates an IQL query over the schemes of an XMLDSS schema into one XQuery over the
 * documents of the wrapper's collection, collection(). An element's instances are those on its
 * path in the XMLDSS, numbered through the collection in document order, and identified as in
 * SAXWrapper (UIDUtility.getInstUID). The extents:
 * <code>&lt;&lt;e&gt;&gt;</code> the instances of e; <code>&lt;&lt;e,a&gt;&gt;</code> the
 * pairs {instance of e, value of its attribute a}; <code>&lt;&lt;p,c&gt;&gt;</code> (or
 * <code>&lt;&lt;n,p,c&gt;&gt;</code>) the pairs {instance of p, instance of its child c}, or for
 * c = text {instance of p, text} ('' for an instance without text);
 * <code>&lt;&lt;text&gt;&gt;</code> the texts. A value is a string, a tuple an element
 * &lt;t&gt; with one &lt;i&gt; per item. A comprehension becomes a FLWOR expression: generators
 * over schemes (with a deep query also over nested comprehensions, translated by a child
 * translator), patterns of variables, constants and tuples, filters comparing variables and
 * constants; ++, -- and intersect of such queries become concatenation, bag difference and bag
 * intersection.
 */
public class IQL2XQuery extends IQLTranslator {

	/**
	 * local:pos numbers a node by identity (is) among all instances, from 1. local:find compares
	 * with deep-equal, so <t> tuples match by content. local:monus removes one match per item of
	 * $b: (a, a, b) minus (a) is (a, b). local:intersect takes up each match it uses: (a, a, b)
	 * and (a, c) give (a). Both recurse over their whole input.
	 */
	private static final String PROLOG = "declare function local:pos($n as node(), $all as node()*) as xs:integer? "
			+ "{ (for $x at $p in $all where $x is $n return $p)[1] };\n"
			+ "declare function local:find($x as item(), $b as item()*) as xs:integer? "
			+ "{ (for $y at $j in $b where deep-equal($x, $y) return $j)[1] };\n"
			+ "declare function local:monus($a as item()*, $b as item()*) as item()* { if (empty($a)) then () "
			+ "else let $k := local:find($a[1], $b) return if (exists($k)) then local:monus(subsequence($a, 2), remove($b, $k)) "
			+ "else ($a[1], local:monus(subsequence($a, 2), $b)) };\n"
			+ "declare function local:intersect($a as item()*, $b as item()*) as item()* { if (empty($a)) then () "
			+ "else let $k := local:find($a[1], $b) return if (exists($k)) "
			+ "then ($a[1], local:intersect(subsequence($a, 2), remove($b, $k))) else local:intersect(subsequence($a, 2), $b) };\n";

	private NXDBWrapper nw;
	private boolean deepQuery;
	private String query;
	/** The variables of the enclosing comprehension (of the parent translator) in scope here. */
	private Map outerScope = new HashMap();
	private int varCount;

	public IQL2XQuery(NXDBWrapper w, IQLTranslator parent, boolean deepQuery) {
		this.w = w;
		// w and nw refer to one wrapper. nw is typed for its XMLDSS and XPath helpers.
		this.nw = w;
		this.parentTranslator = parent;
		this.deepQuery = deepQuery;
	}

	protected void initialise() {
		varConsMap = new HashMap();
		varAsMap = new HashMap();
		memberMap = new HashMap();
		compSubCompMap = new HashMap();
		headPattern = null;
		aggregateQuery = false;
		aggregateIQLFunction = null;
		collectionQuery = false;
		query = null;
		// Only top-level queries add to queryCount. Child translators do not.
		if (parentTranslator == null)
			queryCount++;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * The whole query returns an element per result item: a tuple as &lt;t&gt;, a value as
	 * &lt;v&gt;.
	 */
	protected void translate(Cell c) throws TranslationException {
		String e = expression(c);
		// Only the top-level query carries the prolog. A child's expression is inlined in its
		// parent's FLWOR, and the prolog must come once, before the body.
		if (parentTranslator == null)
			query = PROLOG + "for $__r in " + e + "\nreturn if ($__r instance of element()) then $__r else <v>{$__r}</v>";
		else
			query = e;
	}

	private String expression(Cell c) throws TranslationException {
		if (c.isScheme())
			return extent(((SchemeInfo) c.data()).getSchemeItems());
		if (c.representsComprehension())
			return comprehension(c);
		String op = null;
		// ++ has an empty operator, so it yields "(a, b)": plain sequence concatenation, the bag
		// union.
		if (c.representsFunction("(++)", 2))
			op = "";
		else if (c.representsFunction("(--)", 2))
			op = "local:monus";
		else if (c.representsFunction("intersect", 2) || c.representsFunction("(intersect)", 2))
			op = "local:intersect";
		if (op == null)
			throw new TranslationException("No XQuery translation for " + c);
		collectionQuery = true;
		// The first operand is the argument of the inner application, c.l().r(), and the second is
		// c.r(), the same shape filter reads.
		return op + "(" + expression(c.l().r()) + ", " + expression(c.r()) + ")";
	}

	/**
	 * One FLWOR expression: a for clause per generator and let clauses for its pattern's
	 * variables; filters and the conditions of repeated variables and constants in patterns
	 * make its where clause.
	 */
	private String comprehension(Cell c) throws TranslationException {
		// The copy lets this comprehension see the enclosing variables, so a reused name becomes a
		// join, without putting its own bindings into the parent's scope.
		Map scope = new HashMap(outerScope);
		StringBuffer flwor = new StringBuffer();
		StringBuffer where = new StringBuffer();
		// Qualifiers are taken in order, so a filter may only use variables bound by earlier
		// generators; term throws otherwise.
		for (; c.representsComprehension(); c = c.r()) {
			Cell q = c.l().r();
			if (q.representsGenerator())
				generator(q, scope, flwor, where);
			else
				condition(filter(q, scope), where);
		}
		// After the qualifiers, c is the head.
		headPattern = new ASG(c, false);
		varAsMap.putAll(scope);
		return "(" + flwor + (where.length() > 0 ? " where " + where : "") + " return " + value(c, scope) + ")";
	}

	private void generator(Cell g, Map scope, StringBuffer flwor, StringBuffer where) throws TranslationException {
		Cell pattern = g.l().r();
		Cell source = g.r();
		// Each generator gets its own $__gN, so two generators over one scheme do not clash.
		String item = "$__g" + (++varCount);
		if (source.isScheme()) {
			String[] items = ((SchemeInfo) source.data()).getSchemeItems();
			flwor.append(" for " + item + " in " + extent(items));
			constructs(pattern, items);
		} else {
			if (!deepQuery || !source.representsComprehension())
				throw new TranslationException("No XQuery translation for generator " + g);
			IQL2XQuery sub = new IQL2XQuery(nw, this, deepQuery);
			// The scope map is shared, not copied, so the nested comprehension is correlated with
			// the variables bound so far. Its own comprehension() copies the map before adding to
			// it.
			sub.outerScope = scope;
			sub.translate(new ASG(source, false));
			compSubCompMap.put(g.toString(), sub.getQuery());
			flwor.append(" for " + item + " in " + sub.getQuery());
		}
		bind(pattern, item, scope, flwor, where);
	}

	/**
	 * Binds the pattern to the value of expr: a new variable by a let clause, a variable
	 * already bound and a constant by a condition, a tuple item by item.
	 */
	private void bind(Cell p, String expr, Map scope, StringBuffer flwor, StringBuffer where)
			throws TranslationException {
		if (p.isVarOrSysVar()) {
			String name = p.toString();
			// The wildcard binds nothing and adds no condition.
			if (name.equals("_"))
				return;
			if (scope.containsKey(name)) {
				// A variable seen again becomes an equality condition instead of a second let.
				// XQuery's general = holds if any pair of items is equal.
				condition(scope.get(name) + " = " + expr, where);
			} else {
				// The first character of a system variable is replaced by an underscore to form
				// its XQuery name.
				String v = "$" + (p.isSysVariable() ? "_" + name.substring(1) : name);
				flwor.append(" let " + v + " := " + expr);
				scope.put(name, v);
			}
		} else if (p.isConstant()) {
			condition(expr + " = " + literal(p), where);
		} else if (p.representsTuple() > 0) {
			List items = ASG.fromASGTuple(p);
			for (int i = 0; i < items.size(); i++) {
				Cell item = (Cell) items.get(i);
				// Tuple item i is the (i+1)th <i>. A nested tuple pattern reads its <t>. A scalar
				// takes the <t> if there is one, else the string value: for
				// <t><i>5</i><i>x</i></t>, item 2 is x.
				String e = expr + "/i[" + (i + 1) + "]";
				bind(item, item.representsTuple() > 0 ? e + "/t" : "(" + e + "/t, data(" + e + "))[1]", scope, flwor, where);
			}
		} else {
			throw new TranslationException("No XQuery translation for pattern " + p);
		}
	}

	private static void condition(String c, StringBuffer where) {
		where.append(where.length() > 0 ? " and " : "").append(c);
	}

	private String filter(Cell f, Map scope) throws TranslationException {
		// Only binary applications whose head is one of the comparisons below are translated;
		// anything else throws.
		String op = f.isApply() && f.spineArity() == 2 ? String.valueOf(f.spineHead().data()) : "";
		String[] iql = { "(=)", "(<>)", "(<)", "(>)", "(<=)", "(>=)" };
		String[] xq = { "=", "!=", "<", ">", "<=", ">=" };
		for (int i = 0; i < iql.length; i++)
			if (iql[i].equals(op))
				return term(f.l().r(), scope) + " " + xq[i] + " " + term(f.r(), scope);
		throw new TranslationException("No XQuery translation for filter " + f);
	}

	private String term(Cell t, Map scope) throws TranslationException {
		if (t.isVarOrSysVar()) {
			if (!scope.containsKey(t.toString()))
				throw new TranslationException("Variable " + t + " is not bound by a generator");
			return (String) scope.get(t.toString());
		}
		if (t.isConstant() || t.isBoolean())
			return literal(t);
		throw new TranslationException("No XQuery translation for " + t);
	}

	/** The head: a variable's value, a constant, or a tuple element of them. */
	private String value(Cell h, Map scope) throws TranslationException {
		if (h.representsTuple() > 0) {
			List items = ASG.fromASGTuple(h);
			StringBuffer t = new StringBuffer("<t>");
			for (int i = 0; i < items.size(); i++)
				t.append("<i>{" + value((Cell) items.get(i), scope) + "}</i>");
			return t.append("</t>").toString();
		}
		return term(h, scope);
	}

	private static String literal(Cell c) {
		if (c.isBoolean())
			return c.isConstructor("True") ? "true()" : "false()";
		if (!c.isString())
			return String.valueOf(c.data());
		String s = (String) c.data();
		// A string constant may carry its own quotes. They are stripped once, so 'abc' is not
		// quoted twice.
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
			s = s.substring(1, s.length() - 1);
		return string(s);
	}

	private static String string(String s) {
		// In an XQuery literal a quote is doubled and & must be written as &amp;: it's becomes
		// 'it''s'.
		return "'" + s.replace("&", "&amp;").replace("'", "''") + "'";
	}

	/** The XQuery giving the extent of the scheme with these items. */
	private String extent(String[] items) throws TranslationException {
		if (items.length == 1 && items[0].equals(XMLDSSModelDef.XMLDSS_TEXT))
			return "(for $__x in collection()//text() return data($__x))";
		if (items.length == 1)
			return "(for $__n at $__p in " + path(items[0]) + " return " + uid(items[0], "$__p") + ")";
		// For two or three items the last two are parent and child. The first of three is not
		// used.
		String parent = items[items.length - 2];
		String child = items[items.length - 1];
		String id = "<i>{" + uid(parent, "$__p") + "}</i>";
		// A parent instance without text still yields one tuple, with an empty <i/>, which cell
		// reads as ''.
		if (child.equals(XMLDSSModelDef.XMLDSS_TEXT))
			return "(for $__n at $__p in " + path(parent) + " return if ($__n/text()) then (for $__x in $__n/text() return <t>"
					+ id + "<i>{$__x}</i></t>) else <t>" + id + "<i/></t>)";
		// A second item that is no element SLI of the XMLDSS is taken as an attribute. Only
		// instances that have the attribute contribute.
		if (items.length == 2 && UIDUtility.getElementSLIByUID(nw.getSchemaUIDDoc(), child) == null)
			return "(for $__n at $__p in " + path(parent) + " where exists($__n/@" + child + ") return <t>" + id + "<i>{data($__n/@"
					+ child + ")}</i></t>)";
		// The parent's number comes from finding the child's parent node among all parent
		// instances with local:pos, one search per child.
		return "(for $__n at $__c in " + path(child) + " return <t><i>{"
				+ uid(parent, "local:pos($__n/.., " + path(parent) + ")") + "}</i><i>{" + uid(child, "$__c") + "}</i></t>)";
	}

	private String path(String sli) throws TranslationException {
		return "collection()" + xpath(sli);
	}

	private String xpath(String sli) throws TranslationException {
		String p = nw.xpathForElementQuery(nw.getSchemaUIDDoc(), sli);
		if (p == null)
			throw new TranslationException("No element " + sli + " in the XMLDSS");
		return p;
	}

	/** The identifier UIDUtility.getInstUID gives the instance of sli numbered by instance. */
	private String uid(String sli, String instance) {
		// getInstUID is given Integer.MIN_VALUE as a marker, and its decimal text is cut out of
		// the identifier. An identifier prefix + number + suffix thus becomes concat('prefix',
		// instance, 'suffix'). The marker's text must appear in the identifier, or at is -1 and
		// substring throws.
		String mark = String.valueOf(Integer.MIN_VALUE);
		String id = UIDUtility.getInstUID(sli, nw.sid, Integer.MIN_VALUE);
		int at = id.indexOf(mark);
		return "concat(" + string(id.substring(0, at)) + ", " + instance + ", " + string(id.substring(at + mark.length()))
				+ ")";
	}

	/** Records the XPath of the construct each variable of a generator's pattern ranges over. */
	private void constructs(Cell pattern, String[] items) throws TranslationException {
		if (items.length == 1) {
			// A variable over a one-item scheme ranges over that element's path, or over //text().
			String p = items[0].equals(XMLDSSModelDef.XMLDSS_TEXT) ? "//text()" : xpath(items[0]);
			if (pattern.isVarOrSysVar())
				varConsMap.put(pattern.toString(), p);
			return;
		}
		// Only two-item tuple patterns over an edge or attribute scheme are recorded. Other
		// patterns leave varConsMap unchanged.
		if (pattern.representsTuple() != 2)
			return;
		String parent = items[items.length - 2];
		String child = items[items.length - 1];
		String p;
		if (child.equals(XMLDSSModelDef.XMLDSS_TEXT))
			p = xpath(parent) + "/text()";
		else if (items.length == 2 && UIDUtility.getElementSLIByUID(nw.getSchemaUIDDoc(), child) == null)
			p = xpath(parent) + "/@" + child;
		else
			p = xpath(child);
		List vars = ASG.fromASGTuple(pattern);
		// The first variable ranges over the parent. The second ranges over the child, the
		// attribute or the text.
		if (((Cell) vars.get(0)).isVarOrSysVar())
			varConsMap.put(vars.get(0).toString(), xpath(parent));
		if (((Cell) vars.get(1)).isVarOrSysVar())
			varConsMap.put(vars.get(1).toString(), p);
	}

	/** The XPath of the construct the variable ranges over, "" if none. */
	public String deriveVarToConstructMapping(String var) {
		Object p = varConsMap.get(var);
		return p == null ? "" : (String) p;
	}

	/**
	 * The IQL construct name of an XPath from deriveVarToConstructMapping: text, an element's
	 * SLI or, for an attribute, its element's SLI, a comma and its name; "" if none.
	 */
	public String getIQLConsNameFromXPath(String xpath) {
		// Text is checked first and attributes next: /library/book/@isbn gives the SLI of book, a
		// comma and isbn.
		if (xpath.endsWith("text()"))
			return XMLDSSModelDef.XMLDSS_TEXT;
		int at = xpath.lastIndexOf("/@");
		if (at >= 0)
			return getIQLConsNameFromXPath(xpath.substring(0, at)) + "," + xpath.substring(at + 2);
		// "/library/book" splits into "", library and book, so steps[1] must be the root's name
		// and the walk starts at steps[2].
		String[] steps = xpath.split("/");
		Element e = nw.getSchemaUIDDoc().getDocumentElement();
		if (steps.length < 2 || !e.getTagName().equals(steps[1]))
			return "";
		for (int i = 2; i < steps.length && e != null; i++) {
			List c = XMLUtilities.getElementChildren(e, steps[i]);
			// At each step the first child of that name is followed. A step with no match ends in
			// "".
			e = c.isEmpty() ? null : (Element) c.get(0);
		}
		return e == null ? "" : UIDUtility.getAutoMedID(e);
	}
}
