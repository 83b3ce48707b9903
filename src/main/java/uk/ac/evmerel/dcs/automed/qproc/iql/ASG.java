package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import java_cup.runtime.DefaultSymbolFactory;
import java_cup.runtime.Symbol;

/**
 * Abstract syntax graph of an IQL query or value: a wrapper around its root Cell, with the helpers
 * that build and take apart lists, bags, sets, tuples and comprehensions.
 */
public class ASG implements Serializable {

	private static final long serialVersionUID = 1L;

	private Cell root;

	/** Parses IQL text. */
	public ASG(String iql) throws ParseException {
		final QLexer lexer = new QLexer(iql);
		QParser parser = new QParser(lexer, new DefaultSymbolFactory()) {
			// Recoverable errors are ignored, so only the final unrecovered error is reported,
			// with its position.
			public void syntax_error(Symbol cur) {
			}

			public void unrecovered_syntax_error(Symbol cur) throws ParseException {
				// A null last text means the lexer ran out of input.
				String near = lexer.lastText();
				throw new ParseException("Syntax error at position " + lexer.lastPosition()
						+ (near == null ? ": unexpected end of query" : " near '" + near + "'") + " in: " + iql);
			}
		};
		try {
			root = (Cell) parser.parse().value;
		} catch (ParseException e) {
			// Rethrown as it is, so the message from unrecovered_syntax_error is not wrapped
			// again.
			throw e;
		} catch (Exception e) {
			throw new ParseException("Cannot parse at position " + lexer.lastPosition() + ": " + e + " in: " + iql, e);
		}
	}

	/** Wraps a copy of the tree. */
	public ASG(Cell root) {
		this(root, true);
	}

	/** Wraps the tree itself when copy is false, so changes land in the given cells. */
	public ASG(Cell root, boolean copy) {
		// Copying protects the caller's cells from later in-place evaluation of this tree.
		this.root = copy && root != null ? root.copyOfGraph() : root;
	}

	public Cell root() {
		return root;
	}

	public ASG copyOfASG() {
		return new ASG(root, true);
	}

	public String toString() {
		return root == null ? "" : root.toString();
	}

	public boolean equals(Object o) {
		return o instanceof ASG && (root == null ? ((ASG) o).root == null : root.equals(((ASG) o).root));
	}

	public int hashCode() {
		return root == null ? 0 : root.hashCode();
	}

	/** The text with one item per line for a list of more than one item. */
	public String formattedString() {
		if (root != null && root.representsList() && isProperCollection(root)) {
			List items = fromASGCollection(root);
			// An empty or one-item list prints as plain toString.
			if (items.size() > 1) {
				StringBuffer sb = new StringBuffer("[");
				for (int i = 0; i < items.size(); i++)
					sb.append(i == 0 ? "" : ",\n ").append(items.get(i));
				return sb.append("]").toString();
			}
		}
		return toString();
	}

	/** The tree, one cell a line: tag and data, children indented. */
	public String exploreAsString() {
		StringBuffer sb = new StringBuffer();
		explore(sb, root, 0);
		return sb.toString();
	}

	private static void explore(StringBuffer sb, Cell c, int depth) {
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		if (c == null) {
			sb.append("null\n");
			return;
		}
		sb.append(c.tag()).append(c.data() == null ? "" : " " + c.text()).append('\n');
		if (c.l() != null || c.r() != null) {
			explore(sb, c.l(), depth + 1);
			explore(sb, c.r(), depth + 1);
		}
	}

	public void explore() {
		System.out.print(exploreAsString());
	}

	/** The bare schemes the query uses, in order; each once when unique. */
	public ArrayList listOfSchemes(boolean unique) {
		ArrayList l = new ArrayList();
		schemes(root, l, unique);
		return l;
	}

	private static void schemes(Cell c, List l, boolean unique) {
		if (c == null)
			return;
		if (c.isScheme()) {
			// Schemes are compared by their name string, so two cells naming the same scheme count
			// once.
			String s = ((SchemeInfo) c.data()).getSchemeNamesString(false);
			if (!unique || !l.contains(s))
				l.add(s);
		}
		schemes(c.l(), l, unique);
		schemes(c.r(), l, unique);
	}

	// ------------------------------------------------------------------ building values

	public static ASG emptyList() {
		return new ASG(new Cell(Cell.CONSTRUCTOR, "Nil"), false);
	}

	public static ASG emptyBag() {
		return new ASG(new Cell(Cell.CONSTRUCTOR, "BNil"), false);
	}

	public static ASG emptySet() {
		return new ASG(new Cell(Cell.CONSTRUCTOR, "SNil"), false);
	}

	public static ASG toASGList(List cells) {
		return toASGCollection(cells, "List");
	}

	/** kind: "List", "Bag" or "Set". */
	public static ASG toASGCollection(List cells, String kind) {
		String p = kind.equals("Bag") ? "B" : kind.equals("Set") ? "S" : "";
		Cell c = new Cell(Cell.CONSTRUCTOR, p + "Nil");
		// Built from the last item backwards so the first item ends up outermost, e.g. [a,b] is
		// Cons a (Cons b Nil).
		for (int i = cells.size() - 1; i >= 0; i--)
			c = new Cell(new Cell(new Cell(Cell.CONSTRUCTOR, p + "Cons"), cells.get(i)), c);
		return new ASG(c, false);
	}

	/** {a,b,...}: Tuple<n> applied to the n cells. */
	public static ASG toASGTuple(List cells) {
		// The constructor name carries the arity: {a,b} is Tuple2 applied to a, then to b.
		Cell c = new Cell(Cell.CONSTRUCTOR, "Tuple" + cells.size());
		for (int i = 0; i < cells.size(); i++)
			c = new Cell(c, cells.get(i));
		return new ASG(c, false);
	}

	// ------------------------------------------------------------------ taking values apart

	public static String fromASG(Cell c) {
		return c == null ? "" : c.toString();
	}

	/** True if c is a Cons/BCons/SCons spine that ends in its Nil. */
	public static boolean isProperCollection(Cell c) {
		while (c != null && c.isApply() && c.spineArity() == 2 && c.spineHead().isConstructor()
				&& ((String) c.spineHead().data()).matches("[BS]?Cons"))
			c = c.r();
		// An improper tail, such as a variable or a function call, makes this false.
		return c != null && c.isCollectionNilConstructor();
	}

	/** The item cells of a list, bag or set. */
	public static ArrayList fromASGCollection(Cell c) {
		ArrayList l = new ArrayList();
		// Stops at the first cell that is no cons, so an improper collection yields only its
		// leading items, without error.
		while (c != null && c.isApply() && c.spineArity() == 2 && c.spineHead().isConstructor()
				&& ((String) c.spineHead().data()).matches("[BS]?Cons")) {
			l.add(c.l().r());
			c = c.r();
		}
		return l;
	}

	public static ArrayList fromASGList(Cell c) {
		return fromASGCollection(c);
	}

	public static ArrayList fromASGList(ASG g) {
		return fromASGCollection(g.root());
	}

	/** The item cells of a tuple. */
	public static ArrayList fromASGTuple(Cell c) {
		// A new list, so callers may change it freely.
		return new ArrayList(c.spineArguments());
	}

	public static ArrayList fromASGTuple(ASG g) {
		return fromASGTuple(g.root());
	}

	/** The qualifier cells of a comprehension, outermost first. */
	public static List getQualifiers(Cell comp) {
		ArrayList l = new ArrayList();
		// Each comprehension cell holds one qualifier at l().r() and the rest of the comprehension
		// at r().
		while (comp != null && comp.representsComprehension()) {
			l.add(comp.l().r());
			comp = comp.r();
		}
		return l;
	}

	/** The head of a comprehension; null if comp is none. */
	public static Cell getHead(Cell comp) {
		if (comp == null || !comp.representsComprehension())
			return null;
		// The head is the first non-comprehension cell down the r() chain.
		while (comp.representsComprehension())
			comp = comp.r();
		return comp;
	}

	public static List getGenerators(Cell comp) {
		return getGenerators(comp, false);
	}

	/** The generators of a comprehension; with nested, also those of comprehensions inside it. */
	public static List getGenerators(Cell comp, boolean nested) {
		ArrayList l = new ArrayList();
		List q = getQualifiers(comp);
		for (int i = 0; i < q.size(); i++) {
			Cell c = (Cell) q.get(i);
			if (c.representsGenerator()) {
				l.add(c);
				// With nested, each generator's source is searched too, and so is the head.
				if (nested)
					l.addAll(getGenerators(c.r(), true));
			}
		}
		if (nested && getHead(comp) != null)
			l.addAll(getGenerators(getHead(comp), true));
		return l;
	}

	/** The filters of a comprehension. */
	public static List getPredicates(Cell comp) {
		ArrayList l = new ArrayList();
		List q = getQualifiers(comp);
		for (int i = 0; i < q.size(); i++) {
			Cell c = (Cell) q.get(i);
			if (!c.representsGenerator())
				l.add(c);
		}
		return l;
	}

	/** Names of the variables in c, in order, each once (of a generator: those of its pattern). */
	public static List getVars(Cell c) {
		ArrayList l = new ArrayList();
		// For a generator only the pattern counts, not the source.
		vars(c != null && c.representsGenerator() ? c.l().r() : c, l);
		return l;
	}

	private static void vars(Cell c, List l) {
		if (c == null)
			return;
		// Function-tagged names are not collected; callers that accept them as variables handle
		// that case themselves.
		if (c.isVarOrSysVar() && c.data() instanceof String) {
			if (!l.contains(c.data()))
				l.add(c.data());
			return;
		}
		vars(c.l(), l);
		vars(c.r(), l);
	}
}
