package uk.ac.evmerel.dcs.automed.wrappers;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Translates an IQL query over the schemes of a relational schema into one SQL SELECT.
 * <p>
 * The extent of <code>&lt;&lt;t&gt;&gt;</code> is the primary key values of table t (a tuple
 * for a compound key) and that of <code>&lt;&lt;t,c&gt;&gt;</code> the pairs {key, c}. A
 * comprehension's generators over such schemes become the FROM list (one alias per generator),
 * variables occurring twice and constants in patterns become join and selection conditions,
 * comparison filters (= &lt;&gt; &lt; &gt; &lt;= &gt;= like) become WHERE conditions and the
 * variables and constants of the head, in depth-first left-to-right order, the SELECT list
 * (BBKSQLWrapper fills the head pattern with the columns in that order). count, distinct, ++
 * and -- of such queries are translated too. Values are passed as parameters
 * (getParameters), one per '?' of the query in order.
 */
public class IQL2SQLTranslator extends IQLTranslator {

	/**
	 * The same object as w, typed as BBKSQLWrapper so escapedSQLID and the primary key map are
	 * reached without casting.
	 */
	private BBKSQLWrapper sw;
	private boolean root;
	private String query;
	private List parameters;
	private int aliasCount;

	protected IQL2SQLTranslator(BBKSQLWrapper w, IQLTranslator parent, boolean root) {
		this.w = w;
		this.sw = w;
		this.parentTranslator = parent;
		this.root = root;
	}

	public static IQL2SQLTranslator getInstance(BBKSQLWrapper w, IQLTranslator parent, boolean root) {
		return new IQL2SQLTranslator(w, parent, root);
	}

	protected void initialise() {
		varConsMap = new HashMap();
		varAsMap = new HashMap();
		memberMap = new HashMap();
		compSubCompMap = new HashMap();
		parameters = new ArrayList();
		headPattern = null;
		aggregateQuery = false;
		aggregateIQLFunction = null;
		collectionQuery = false;
		query = null;
		aliasCount = 0;
		// Only a root translator counts a query; translators made with root false leave queryCount
		// as it is.
		if (root)
			queryCount++;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * The values of the '?' parameters of getQuery(), in order.
	 */
	public List getParameters() {
		return parameters;
	}

	/**
	 * Gives the statement of getQuery() the parameter values.
	 */
	public void setParameters(PreparedStatement stmt) throws SQLException {
		// JDBC parameters are numbered from 1, so value i goes to index i + 1.
		for (int i = 0; i < parameters.size(); i++)
			stmt.setObject(i + 1, parameters.get(i));
	}

	protected void translate(Cell c) throws TranslationException {
		query = select(c, parameters);
	}

	/**
	 * The SQL of c; its parameters are appended to params and headPattern is set to the
	 * pattern of its rows.
	 */
	private String select(Cell c, List params) throws TranslationException {
		if (c.representsFunction("count", 1)) {
			aggregateQuery = true;
			aggregateIQLFunction = "count";
			// The inner select sets headPattern, which is then replaced by the pattern of the
			// count cell. The derived table is given an alias because SQL requires one for a
			// subquery in FROM.
			String inner = select(c.r(), params);
			headPattern = new ASG(c, true);
			return "SELECT COUNT(*) FROM (" + inner + ") " + newAlias();
		}
		if (c.representsFunction("distinct", 1)) {
			String inner = select(c.r(), params);
			return "SELECT DISTINCT * FROM (" + inner + ") " + newAlias();
		}
		if (c.representsFunction("(++)", 2) || c.representsFunction("(--)", 2)) {
			collectionQuery = true;
			// For the binary application (++ a b), c.l().r() is a. The left pattern is kept
			// because the right select overwrites headPattern, and the rows take the left side's
			// pattern.
			String left = select(c.l().r(), params);
			ASG leftPattern = headPattern;
			String right = select(c.r(), params);
			headPattern = leftPattern;
			// The ALL forms keep duplicate rows, as the bag operators ++ and -- do.
			String op = c.representsFunction("(++)", 2) ? " UNION ALL " : " EXCEPT ALL ";
			return "(" + left + ")" + op + "(" + right + ")";
		}
		if (c.isScheme())
			return schemeSelect(c, params);
		if (c.representsListComprehension() || c.representsBagComprehension())
			return comprehensionSelect(ASG.getGenerators(c), ASG.getPredicates(c), ASG.getHead(c), params);
		throw new TranslationException("No SQL translation for " + c);
	}

	/**
	 * A scheme alone: the comprehension that returns its extent.
	 */
	private String schemeSelect(Cell scheme, List params) throws TranslationException {
		// Builds [p | p <- scheme]: a table with a two-column key and a column c gives p =
		// {{k$0,k$1},v$}.
		String[] items = ((SchemeInfo) scheme.data()).getSchemeItems();
		Cell key = keyPattern(keyColumns(items[0]).size());
		Cell pattern = key;
		if (items.length == 2)
			pattern = tuple(new Cell[] { key, new Cell("v$") });
		List gens = new ArrayList();
		gens.add(new Cell(new Cell(new Cell("Gen"), pattern), scheme));
		// The head is a copy, so it shares no cells with the generator's pattern.
		return comprehensionSelect(gens, new ArrayList(), pattern.copyOfGraph(), params);
	}

	private Cell keyPattern(int n) {
		// A one-column key is a plain variable, not a one-item tuple.
		if (n == 1)
			return new Cell("k$0");
		Cell[] ks = new Cell[n];
		for (int i = 0; i < n; i++)
			ks[i] = new Cell("k$" + i);
		return tuple(ks);
	}

	private static Cell tuple(Cell[] items) {
		// A tuple is the curried application of TupleN to its items, e.g. Tuple2 a b.
		Cell t = new Cell(Cell.CONSTRUCTOR, "Tuple" + items.length);
		for (int i = 0; i < items.length; i++)
			t = new Cell(t, items[i]);
		return t;
	}

	private String comprehensionSelect(List gens, List preds, Cell head, List params) throws TranslationException {
		Map vars = new HashMap();
		List from = new ArrayList();
		List where = new ArrayList();
		List whereParams = new ArrayList();
		for (int i = 0; i < gens.size(); i++) {
			Cell g = (Cell) gens.get(i);
			if (!g.r().isScheme())
				throw new TranslationException("Generator not over a scheme: " + g);
			String[] items = ((SchemeInfo) g.r().data()).getSchemeItems();
			// Each generator gets its own alias, so a table generated twice becomes a self-join.
			String alias = newAlias();
			from.add(sw.escapedSQLID(items[0]) + " " + alias);
			varAsMap.put(alias, items[0]);
			List keys = keyColumns(items[0]);
			List keyExprs = new ArrayList();
			for (int k = 0; k < keys.size(); k++)
				keyExprs.add(alias + "." + sw.escapedSQLID(keys.get(k)));
			Cell pattern = g.l().r();
			if (items.length == 1) {
				bindKey(pattern, keyExprs, vars, where, whereParams);
			} else if (items.length == 2 && pattern.representsTuple() == 2) {
				List parts = ASG.fromASGTuple(pattern);
				bindKey((Cell) parts.get(0), keyExprs, vars, where, whereParams);
				bind((Cell) parts.get(1), alias + "." + sw.escapedSQLID(items[1]), vars, where, whereParams);
			} else {
				throw new TranslationException("Pattern " + pattern + " does not fit " + g.r());
			}
		}
		// The WHERE list is built with generator conditions first and filters after, the same
		// order in which their values go into whereParams.
		for (int i = 0; i < preds.size(); i++)
			where.add(condition((Cell) preds.get(i), vars, whereParams));
		List columns = new ArrayList();
		headColumns(head, vars, columns, params);
		// The head's '?' come before the WHERE's '?' in the SQL text, so the head values go into
		// params first. This is why the WHERE values are collected separately and appended here.
		params.addAll(whereParams);
		varConsMap.putAll(vars);
		headPattern = new ASG(head, true);
		StringBuffer sql = new StringBuffer("SELECT ");
		// A head with no variables or constants still gives one row per match.
		sql.append(columns.isEmpty() ? "1" : join(columns, ", "));
		sql.append(" FROM ").append(join(from, ", "));
		if (!where.isEmpty())
			sql.append(" WHERE ").append(join(where, " AND "));
		return sql.toString();
	}

	/** The primary key columns of a table. */
	private List keyColumns(String table) throws TranslationException {
		// Primary key information is loaded the first time it is needed. It is an error if it is
		// still missing afterwards.
		Map pk = sw.getPKMap();
		if (pk == null) {
			try {
				sw.getPKInfoInWrapper();
			} catch (DataSourceException e) {
				throw new TranslationException("No primary key information: " + e.getMessage(), e);
			}
			pk = sw.getPKMap();
		}
		if (pk == null || !pk.containsKey(table))
			throw new TranslationException("Table " + table + " has no primary key in the schema");
		return (List) pk.get(table);
	}

	private void bindKey(Cell pattern, List keyExprs, Map vars, List where, List whereParams)
			throws TranslationException {
		if (keyExprs.size() == 1) {
			// a one-item tuple {x} binds the key like x
			bind(pattern.representsTuple() == 1 ? (Cell) ASG.fromASGTuple(pattern).get(0) : pattern,
					(String) keyExprs.get(0), vars, where, whereParams);
			return;
		}
		// The wildcard on a compound key binds no column.
		if (pattern.isVarOrSysVar() && "_".equals(pattern.data()))
			return;
		if (pattern.representsTuple() != keyExprs.size())
			throw new TranslationException("Key pattern " + pattern + " needs " + keyExprs.size() + " items");
		List parts = ASG.fromASGTuple(pattern);
		for (int i = 0; i < parts.size(); i++)
			bind((Cell) parts.get(i), (String) keyExprs.get(i), vars, where, whereParams);
	}

	/**
	 * A pattern item taking the value of a column: a new variable names the column, a variable
	 * seen before joins the two columns, a constant selects the rows with that value.
	 */
	private void bind(Cell item, String expr, Map vars, List where, List whereParams) throws TranslationException {
		if (item.isVarOrSysVar()) {
			String name = String.valueOf(item.data());
			if (name.equals("_"))
				return;
			// The first column bound to a variable names it; each later occurrence adds a join
			// condition.
			if (vars.containsKey(name))
				where.add(vars.get(name) + " = " + expr);
			else
				vars.put(name, expr);
		} else if (item.isConstant()) {
			where.add(expr + " = ?");
			whereParams.add(value(item));
		} else {
			throw new TranslationException("No SQL translation for pattern " + item);
		}
	}

	private String condition(Cell p, Map vars, List whereParams) throws TranslationException {
		if (!p.isApply() || p.spineArity() != 2)
			throw new TranslationException("No SQL translation for filter " + p);
		String op = String.valueOf(p.spineHead().data());
		String sqlOp;
		if (op.equals("like"))
			sqlOp = "LIKE";
		else if (op.equals("(=)") || op.equals("(<>)") || op.equals("(<)") || op.equals("(>)") || op.equals("(<=)")
				|| op.equals("(>=)"))
			sqlOp = op.substring(1, op.length() - 1);
		else
			throw new TranslationException("No SQL translation for filter " + p);
		return term(p.l().r(), vars, whereParams) + " " + sqlOp + " " + term(p.r(), vars, whereParams);
	}

	private String term(Cell t, Map vars, List params) throws TranslationException {
		if (t.isVarOrSysVar()) {
			// Filter and head variables must already be bound by a generator pattern.
			Object e = vars.get(String.valueOf(t.data()));
			if (e == null)
				throw new TranslationException("Variable " + t + " is not bound by a generator");
			return (String) e;
		}
		if (t.isConstant() || t.isBoolean()) {
			params.add(value(t));
			return "?";
		}
		throw new TranslationException("No SQL translation for " + t);
	}

	/** The SELECT items for the variables and constants of the head, depth first. */
	private void headColumns(Cell h, Map vars, List columns, List params) throws TranslationException {
		// Constructor cells such as Tuple2 are neither variables nor constants and give no column.
		// For example, {x,'a'} gives x's column and then ?.
		if (h.isVarOrSysVar() || h.isConstant())
			columns.add(term(h, vars, params));
		else if (h.isApply()) {
			headColumns(h.l(), vars, columns, params);
			headColumns(h.r(), vars, columns, params);
		}
	}

	/** The JDBC value of a constant cell. */
	private static Object value(Cell c) {
		if (c.isString()) {
			String s = (String) c.data();
			// Only the enclosing quotes are stripped: 'ab' gives ab, while a lone ' is kept as it
			// is.
			if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
				s = s.substring(1, s.length() - 1);
			return s;
		}
		if (c.isBoolean())
			return Boolean.valueOf(c.isConstructor("True"));
		if (c.isDate())
			return new java.sql.Date(((java.util.Calendar) c.data()).getTimeInMillis());
		return c.data();
	}

	private String newAlias() {
		// t0, t1, ... in the order the aliases are requested; initialise restarts the count, so
		// aliases within one query never clash.
		return "t" + (aliasCount++);
	}

	private static String join(List l, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(l.get(i));
		}
		return sb.toString();
	}
}
