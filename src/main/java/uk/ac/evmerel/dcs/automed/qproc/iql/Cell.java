package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the IQL abstract syntax graph. Tags: 1 application (left = function part, right =
 * argument), 2 lambda (left pattern, right body), 5 scheme (data SchemeInfo), 6 constructor or
 * constant name (True, Nil, Cons, Tuple2, Integer ...), 7 variable, 8 function name ("count",
 * "(++)"), 9 syntax keyword (LComp SComp BComp Gen Let ->), 10 system variable "$x" or an object
 * reference, 11 integer (Long), 12 real (Double), 13 string (with its quotes), 14 date (Calendar).
 * Lists are ((Cons a) rest) ending in Nil (bags BCons/BNil, sets SCons/SNil), tuples ((Tuple2 a) b),
 * comprehensions ((LComp q) rest) ending in the head, generators ((Gen p) s), lets (((Let x) v) b),
 * infix operations (((op) a) b).
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int APPLY = 1, LAMBDA = 2, SCHEME = 5, CONSTRUCTOR = 6, VARIABLE = 7, FUNCTION = 8,
			KEYWORD = 9, SYSVARIABLE = 10, INTEGER = 11, FLOAT = 12, STRING = 13, DATE = 14;

	private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] {
			"LComp", "SComp", "BComp", "Gen", "Let", "->" }));

	/** Names that the parser tags as functions; function tables add theirs. */
	private static final Set FUNCTION_NAMES = Collections.synchronizedSet(new HashSet(Arrays.asList(new String[] {
			"and", "or", "not", "if", "member", "choose", "count", "sum", "avg", "max", "min", "distinct",
			"sort", "group", "gc", "map", "flatmap", "fold", "concat", "contains", "containsAny",
			"containsAll", "lowerCase", "upperCase", "union", "intersect", "like", "generateUID", "renUID",
			"skolemiseEdge", "unnestCollection", "upperCase", "generateGID" })));

	private int tag;
	private Object data;
	private Cell left;
	private Cell right;
	private String annotationID;

	/** A leaf classified by its text (see the class comment). */
	public Cell(String text) {
		data = text;
		// The order of tests decides the tag. Quoted text, "$" names, "(op)" and keywords come
		// before the capital and number tests. Integers are tried before reals, so "12" gives a
		// Long 12 and "1e3" gives a Double 1000.0. A digit run outside the long range makes
		// Long.valueOf throw NumberFormatException. Empty text becomes a VARIABLE.
		if (text.startsWith("'")) tag = STRING;
		else if (text.startsWith("$")) tag = SYSVARIABLE;
		else if (text.startsWith("(") && text.endsWith(")")) tag = FUNCTION;
		else if (KEYWORDS.contains(text)) tag = KEYWORD;
		else if (text.length() > 0 && Character.isUpperCase(text.charAt(0))) tag = CONSTRUCTOR;
		else if (text.matches("-?[0-9]+")) { tag = INTEGER; data = Long.valueOf(text); }
		else if (text.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) { tag = FLOAT; data = Double.valueOf(text); }
		else if (FUNCTION_NAMES.contains(text)) tag = FUNCTION;
		else tag = VARIABLE;
	}

	/** Application of left to right. */
	public Cell(Object left, Object right) {
		// Both children are cast to Cell, so any other object throws ClassCastException.
		this(APPLY, left, right);
	}

	public Cell(int tag, Object left, Object right) {
		this.tag = tag;
		this.left = (Cell) left;
		this.right = (Cell) right;
	}

	public Cell(int tag, Cell left, Cell right, String data) {
		this.tag = tag;
		this.left = left;
		this.right = right;
		this.data = data;
	}

	public Cell(int tag, String data) {
		this.tag = tag;
		this.data = data;
		// Numeric text is trimmed and parsed, so text that is no number throws
		// NumberFormatException. Null data stays null.
		if ((tag == INTEGER || tag == FLOAT) && data != null)
			this.data = tag == INTEGER ? (Object) Long.valueOf(data.trim()) : (Object) Double.valueOf(data.trim());
	}

	public Cell(int tag, int data) { this(tag, (long) data); }

	public Cell(int tag, long data) {
		this.tag = tag;
		// A long given with the FLOAT tag is stored as a Double, so a numeric cell's data type
		// follows its tag.
		this.data = tag == FLOAT ? (Object) Double.valueOf(data) : (Object) Long.valueOf(data);
	}

	public Cell(int tag, float data) { this(tag, (double) data); }

	public Cell(int tag, double data) {
		this.tag = tag;
		// With the INTEGER tag the double is truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
		this.data = tag == INTEGER ? (Object) Long.valueOf((long) data) : (Object) Double.valueOf(data);
	}

	public Cell(int tag, Calendar data) { this.tag = tag; this.data = data; }

	public Cell(int tag, SchemeInfo data) { this.tag = tag; this.data = data; }

	public Cell(int tag, Object data) {
		this.tag = tag;
		// Numbers are widened to Long or Double, because equals compares data with equals and Long
		// 1 never equals Integer 1.
		if (data instanceof Integer || data instanceof Short || data instanceof Byte)
			data = Long.valueOf(((Number) data).longValue());
		else if (data instanceof Float)
			data = Double.valueOf(((Float) data).doubleValue());
		this.data = data;
	}

	/** Registers a name that the parser then tags as a function. */
	public static void addFunctionName(String name) {
		FUNCTION_NAMES.add(name);
	}

	public Cell l() { return left; }
	public Cell r() { return right; }
	public void set_l(Cell c) { left = c; }
	public void set_r(Cell c) { right = c; }
	public int tag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }
	public Object data() { return data; }
	public void setData(Object data) { this.data = data; }

	/**
	 * These getters assume Number data and throw ClassCastException otherwise. getInt drops the
	 * high bits of longs outside the int range.
	 */
	public int getInt() { return ((Number) data).intValue(); }
	public float getFloat() { return ((Number) data).floatValue(); }
	public long getLong() { return ((Number) data).longValue(); }
	public double getDouble() { return ((Number) data).doubleValue(); }

	/** The printed text of a leaf (strings with their quotes). */
	public String text() {
		// The date is printed in the calendar's own zone, to the second, in quotes, which is the
		// form the lexer reads back as a date.
		if (tag == DATE && data instanceof Calendar) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(((Calendar) data).getTimeZone());
			return "'" + f.format(((Calendar) data).getTime()) + "'";
		}
		if (tag == FLOAT && data instanceof Double) {
			double d = ((Double) data).doubleValue();
			// Whole doubles below 1e15 print without an exponent and keep ".0" so they read back
			// as reals: 1.0E7 prints as "10000000.0". Larger values fall to String.valueOf.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d) + ".0";
		}
		return String.valueOf(data);
	}

	public String getAnnotationID() {
		// The id is made on first request and kept. copyOfGraph and mimicThisCell carry it over,
		// so copies share it.
		if (annotationID == null)
			annotationID = java.util.UUID.randomUUID().toString();
		return annotationID;
	}

	/** Prints the tree under this cell, one cell a line. */
	public void explore() {
		System.out.print(new ASG(this, false).exploreAsString());
	}

	/** Deep copy (scheme data copied too); keeps the annotation ids. */
	public Cell copyOfGraph() {
		// The copy is recursive. A sub-tree reached twice is copied twice, so sharing inside the
		// graph is not kept. Schemes and calendars are copied; other data is shared by reference.
		Cell c = new Cell(tag, left == null ? null : left.copyOfGraph(), right == null ? null : right.copyOfGraph());
		if (data instanceof SchemeInfo) c.data = ((SchemeInfo) data).copy();
		else if (data instanceof Calendar) c.data = ((Calendar) data).clone();
		else c.data = data;
		c.annotationID = annotationID;
		return c;
	}

	/** Makes this cell the same as other: tag, data, annotation and (shared) children. */
	public void mimicThisCell(Cell other) {
		// The children are shared, not copied, so changes made inside a child show through both
		// cells.
		tag = other.tag;
		data = other.data;
		left = other.left;
		right = other.right;
		annotationID = other.annotationID;
	}

	// ------------------------------------------------------------------ leaf predicates

	public boolean isApply() { return tag == APPLY; }
	public boolean isLambda() { return tag == LAMBDA; }
	public boolean isScheme() { return tag == SCHEME; }
	public boolean isVariable() { return tag == VARIABLE; }
	public boolean isSysVariable() { return tag == SYSVARIABLE; }
	public boolean isVarOrSysVar() { return tag == VARIABLE || tag == SYSVARIABLE; }
	public boolean isFunction() { return tag == FUNCTION; }
	public boolean isKeyword() { return tag == KEYWORD; }
	public boolean isKeyword(String s) { return tag == KEYWORD && s.equals(data); }
	public boolean isConstructor() { return tag == CONSTRUCTOR; }
	public boolean isConstructor(String name) { return tag == CONSTRUCTOR && name.equals(data); }
	public boolean isNilConstructor() { return isConstructor("Nil"); }
	public boolean isCollectionNilConstructor() {
		return isConstructor("Nil") || isConstructor("BNil") || isConstructor("SNil");
	}
	public boolean isBoolean() { return isConstructor("True") || isConstructor("False"); }
	/**
	 * This relies on INTEGER to DATE being numbered 11 to 14 in a row.
	 */
	public boolean isConstant() { return tag >= INTEGER && tag <= DATE; }
	public boolean isNumberType() { return tag == INTEGER || tag == FLOAT; }
	public boolean isInteger() { return tag == INTEGER; }
	public boolean isFloat() { return tag == FLOAT; }
	public boolean isString() { return tag == STRING; }
	public boolean isDate() { return tag == DATE; }

	// ------------------------------------------------------------------ structure predicates

	/** Head of the application spine (this cell if it is no application). */
	public Cell spineHead() {
		Cell c = this;
		while (c.tag == APPLY && c.left != null)
			c = c.left;
		return c;
	}

	/** Number of arguments on the application spine. */
	public int spineArity() {
		int n = 0;
		for (Cell c = this; c.tag == APPLY && c.left != null; c = c.left)
			n++;
		return n;
	}

	/** The arguments of the application spine, first argument first. */
	public List spineArguments() {
		ArrayList args = new ArrayList();
		for (Cell c = this; c.tag == APPLY && c.left != null; c = c.left)
			args.add(0, c.right);
		return args;
	}

	/** An application whose spine is headed by a function. */
	public boolean representsFunction() {
		return tag == APPLY && spineHead().tag == FUNCTION;
	}

	/** An application of the named function (or system variable) to exactly arity arguments. */
	public boolean representsFunction(String name, int arity) {
		if (tag != APPLY)
			return false;
		Cell h = spineHead();
		// Variables and system variables count as heads, so applications of bound names match too.
		return (h.tag == FUNCTION || h.tag == VARIABLE || h.tag == SYSVARIABLE) && name.equals(h.data)
				&& spineArity() == arity;
	}

	/** An application of the named function to as many arguments as the table gives it. */
	public boolean representsFunction(String name, uk.ac.evmerel.dcs.automed.qproc.FunctionTable ft) {
		uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction f = ft.getFunction(name);
		return f != null && representsFunction(name, f.getArity());
	}

	public boolean representsConstructor(String name) {
		return tag == APPLY && spineHead().isConstructor(name);
	}

	private boolean headedByKeyword(String k, int arity) {
		return tag == APPLY && spineArity() == arity && spineHead().isKeyword(k);
	}

	public boolean representsComprehension() {
		return representsListComprehension() || headedByKeyword("SComp", 2) || headedByKeyword("BComp", 2);
	}

	public boolean representsListComprehension() { return headedByKeyword("LComp", 2); }
	public boolean representsSetComprehension() { return headedByKeyword("SComp", 2); }
	public boolean representsBagComprehension() { return headedByKeyword("BComp", 2); }
	public boolean representsGenerator() { return headedByKeyword("Gen", 2); }
	public boolean representsLet() { return headedByKeyword("Let", 3); }
	public boolean representsArrow() { return headedByKeyword("->", 2); }

	private boolean representsCons(String cons, String nil) {
		// Only the outer cell is checked. A Cons whose tail is no Nil still counts here.
		return isConstructor(nil) || (tag == APPLY && spineArity() == 2 && spineHead().isConstructor(cons));
	}

	public boolean representsList() { return representsCons("Cons", "Nil"); }
	public boolean representsBag() { return representsCons("BCons", "BNil"); }
	public boolean representsSet() { return representsCons("SCons", "SNil"); }
	public boolean representsCollection() { return representsList() || representsBag() || representsSet(); }

	/** Arity of the tuple this cell is, -1 if it is no tuple. */
	public int representsTuple() {
		Cell h = spineHead();
		// A head such as Tuple2 with any other number of arguments, or Tuple0, gives -1. ((Tuple2
		// a) b) gives 2.
		if (h.tag != CONSTRUCTOR || !(h.data instanceof String) || !((String) h.data).matches("Tuple[0-9]+"))
			return -1;
		int n = Integer.parseInt(((String) h.data).substring(5));
		return n > 0 && spineArity() == n ? n : -1;
	}

	public boolean representsPair() { return representsTuple() == 2; }

	// ------------------------------------------------------------------ comparison

	/**
	 * Order of two evaluated values: numbers numerically, strings, dates, booleans (False first),
	 * names and schemes by their text, tuples and collections item by item.
	 */
	public static int compareNodes(Cell a, Cell b) {
		if (a.isNumberType() && b.isNumberType()) {
			// Two integers are compared as longs, because large longs lose precision as doubles.
			// Mixed pairs are compared as doubles.
			if (a.isInteger() && b.isInteger())
				return Long.compare(a.getLong(), b.getLong());
			return Double.compare(a.getDouble(), b.getDouble());
		}
		// Dates are compared by their printed text, which is fixed-width, so calendars in
		// different zones compare by local clock time.
		if (a.isDate() && b.isDate())
			return a.text().compareTo(b.text());
		if (a.isString() && b.isString())
			return unquote(a.text()).compareTo(unquote(b.text()));
		// Boolean.compare puts False before True.
		if (a.isBoolean() && b.isBoolean())
			return Boolean.compare(a.isConstructor("True"), b.isConstructor("True"));
		// Collections are tested before general applications, so Nil and cons lists compare item
		// by item rather than by structure.
		if ((a.tag == APPLY && b.tag == APPLY) || (a.representsCollection() && b.representsCollection())) {
			if (a.representsCollection() && b.representsCollection()) {
				List x = ASG.fromASGCollection(a), y = ASG.fromASGCollection(b);
				for (int i = 0; i < x.size() && i < y.size(); i++) {
					int c = compareNodes((Cell) x.get(i), (Cell) y.get(i));
					if (c != 0) return c;
				}
				// A shorter list that is a prefix of a longer one comes first: [1,2] sorts before
				// [1,2,3].
				return x.size() - y.size();
			}
			int c = compareNodes(a.left, b.left);
			return c != 0 ? c : compareNodes(a.right, b.right);
		}
		// Leaves of different kinds are ordered by tag number, so a string (13) sorts before a
		// date (14).
		if (a.tag != b.tag)
			return a.tag - b.tag;
		return a.toString().compareTo(b.toString());
	}

	static String unquote(String s) {
		// Only one outer pair of quotes is removed. A lone "'" is kept as it is.
		return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
	}

	// ------------------------------------------------------------------ equality and printing

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Cell)) return false;
		Cell c = (Cell) o;
		if (tag != c.tag) return false;
		if (left == null ? c.left != null : !left.equals(c.left)) return false;
		if (right == null ? c.right != null : !right.equals(c.right)) return false;
		// Null data equals only null data.
		if (data == null || c.data == null) return data == c.data;
		// Calendars are equal when their printed text matches. Milliseconds are ignored, and the
		// same instant printed in two zones is unequal.
		if (data instanceof Calendar)
			return c.data instanceof Calendar && text().equals(c.text());
		if (data instanceof SchemeInfo)
			return data.toString().equals(String.valueOf(c.data));
		// Long and Double data never match, so 1 and 1.0 are unequal.
		return data.equals(c.data);
	}

	public int hashCode() {
		int h = tag;
		// Calendars and schemes hash by the same text equals uses, so equal cells hash alike.
		if (data != null) h = h * 31 + (data instanceof Calendar ? text().hashCode() : String.valueOf(data).hashCode());
		if (left != null) h = h * 31 + left.hashCode();
		if (right != null) h = h * 31 + right.hashCode();
		return h;
	}

	/** IQL text of this sub-tree; the parser reads it back to an equal tree. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		print(sb);
		return sb.toString();
	}

	private static final Set INFIX = new HashSet(Arrays.asList(new String[] {
			"(++)", "(--)", "(+)", "(-)", "(*)", "(/)", "(<)", "(>)", "(<=)", "(>=)", "(<>)", "(=)",
			"(union)", "(intersect)", "(and)", "(or)" }));

	/** True if the text prints as one operand (no spaces outside brackets). */
	private boolean closed() {
		// Lists, tuples and comprehensions carry their own brackets. Negative numbers are
		// bracketed so "f (-1)" is not read back as "f - 1".
		if (tag == APPLY)
			return (representsList() && ASG.isProperCollection(this)) || representsTuple() > 0
					|| representsComprehension();
		if (tag == LAMBDA) return false;
		if (tag == INTEGER || tag == FLOAT) return getDouble() >= 0;
		return true;
	}

	private void printOperand(StringBuffer sb, Cell c) {
		// A missing child prints as "()".
		if (c == null) { sb.append("()"); return; }
		if (c.closed()) c.print(sb);
		else { sb.append('('); c.print(sb); sb.append(')'); }
	}

	void print(StringBuffer sb) {
		switch (tag) {
		case APPLY:
			printApply(sb);
			return;
		case LAMBDA:
			sb.append("lambda ");
			printOperand(sb, left);
			sb.append(' ');
			printOperand(sb, right);
			return;
		case SCHEME:
		case DATE:
		case FLOAT:
			sb.append(text());
			return;
		default:
			// Empty bag, set and list names print in their bracket forms.
			if ("BNil".equals(data) && tag == CONSTRUCTOR) sb.append("{||}");
			else if ("SNil".equals(data) && tag == CONSTRUCTOR) sb.append("<||>");
			else if ("Nil".equals(data) && tag == CONSTRUCTOR) sb.append("[]");
			else sb.append(String.valueOf(data));
		}
	}

	private void printItems(StringBuffer sb, List items, String sep) {
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) sb.append(sep);
			((Cell) items.get(i)).print(sb);
		}
	}

	/** True if this prints as "f a b" (no brackets, no infix, no keyword form). */
	private boolean printsPlainApplication() {
		if (tag != APPLY || closed() || representsLet() || representsGenerator())
			return false;
		Cell h = spineHead();
		return !(spineArity() == 2 && (h.isKeyword("->") || (h.tag == FUNCTION && INFIX.contains(h.data))));
	}

	private void printApply(StringBuffer sb) {
		// A list whose tail is no Nil fails the proper-collection test and prints as a plain
		// application.
		if (representsList() && ASG.isProperCollection(this)) {
			sb.append('[');
			printItems(sb, ASG.fromASGCollection(this), ",");
			sb.append(']');
			return;
		}
		int t = representsTuple();
		if (t > 0) {
			sb.append('{');
			printItems(sb, spineArguments(), ",");
			sb.append('}');
			return;
		}
		if (representsComprehension()) {
			String kind = (String) spineHead().data;
			String open = kind.equals("LComp") ? "[" : kind.equals("BComp") ? "{|" : "<|";
			String close = kind.equals("LComp") ? "]" : kind.equals("BComp") ? "|}" : "|>";
			ArrayList quals = new ArrayList();
			Cell c = this;
			// Nested comprehensions of the same kind are flattened down the right spine: ((LComp
			// q1) ((LComp q2) h)) prints as [h | q1; q2].
			while (c.tag == APPLY && c.spineArity() == 2 && c.spineHead().isKeyword(kind)) {
				quals.add(c.left.right);
				c = c.right;
			}
			sb.append(open);
			c.print(sb);
			sb.append(" | ");
			printItems(sb, quals, "; ");
			sb.append(close);
			return;
		}
		if (representsGenerator()) {
			left.right.print(sb);
			sb.append(" <- ");
			right.print(sb);
			return;
		}
		if (representsLet()) {
			sb.append("let ");
			// In (((Let x) v) b), left.left.right is x and left.right is v.
			left.left.right.print(sb);
			sb.append(" = ");
			left.right.print(sb);
			sb.append(" in ");
			right.print(sb);
			return;
		}
		Cell h = spineHead();
		if (spineArity() == 2 && (h.isKeyword("->") || (h.tag == FUNCTION && INFIX.contains(h.data)))) {
			// The brackets are stripped from the function name, so "(++)" prints as ++.
			String op = h.isKeyword("->") ? "->" : ((String) h.data).substring(1, ((String) h.data).length() - 1);
			printOperand(sb, left.right);
			sb.append(' ').append(op).append(' ');
			printOperand(sb, right);
			return;
		}
		// plain application, left-nested: f a b
		if (left != null && left.printsPlainApplication())
			left.print(sb);
		else
			printOperand(sb, left);
		sb.append(' ');
		printOperand(sb, right);
	}
}
