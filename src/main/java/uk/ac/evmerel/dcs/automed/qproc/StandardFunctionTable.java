/*
 * Fills the inherited name table with the core IQL functions when it is constructed; each one is
 * an anonymous F that declares its arity and type signature and marks every argument to be
 * evaluated. Most of them work in post_processing on plain Java lists: items unpacks a collection
 * cell, the work is done on the list, and build packs the result again in the kind of the first
 * collection argument. if and choose override perform to evaluate only what they use. The
 * HigherOrder ones build new application cells and have the evaluator compute them. Item equality
 * goes through same throughout. A signature that fails to parse aborts the whole constructor with
 * IllegalStateException.
 */
package uk.ac.evmerel.dcs.automed.qproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

/**
 * The core IQL library: collection operators (<code>++ -- union intersect</code>), Booleans,
 * <code>if member choose</code>, aggregates (<code>count sum avg max min</code>),
 * <code>distinct sort group gc map flatmap fold concat unnestCollection</code>, strings
 * (<code>contains containsAny containsAll lowerCase upperCase</code>), arithmetic
 * (<code>+ - * /</code>) and XMLDSS UIDs (<code>generateUID renUID skolemiseEdge</code>).
 * Collections keep their kind (list, bag, set) from the first argument.
 */
public class StandardFunctionTable extends FunctionTable {

	/** A function whose arguments are all evaluated first. */
	private abstract static class F extends BuiltInFunction {
		/**
		 * arity, typeList and evaluationMeta are inherited. Entry i of evaluationMeta is the mode
		 * of argument i, and skolemiseEdge later overwrites entry 1.
		 */
		F(int arity, String type) throws ParseException {
			this.arity = arity;
			typeList.add(new ASG(type));
			for (int i = 0; i < arity; i++)
				evaluationMeta.add(i, "evaluate");
		}
	}

	/** A function applied to other functions: it needs the evaluator. */
	private abstract static class HigherOrder extends F {
		HigherOrder(int arity, String type) throws ParseException {
			super(arity, type);
		}

		/**
		 * Every argument is evaluated in place, the function argument included, before apply sees
		 * them.
		 */
		public Cell perform(Cell[] args, Evaluator e) throws TypeException, QProcException {
			for (int i = 0; i < args.length; i++)
				e.evaluate(args[i]);
			return apply(args, e);
		}

		abstract Cell apply(Cell[] a, Evaluator e) throws TypeException, QProcException;
	}

	public StandardFunctionTable() {
		try {
			// One signature shared by ++, --, union and intersect.
			String coll = "(List a) -> (List a) -> (List a)";
			BuiltInFunction append = new F(2, coll) {
				public Cell post_processing(Cell[] a) throws QProcException {
					// A plain join that keeps duplicates: [1,2] ++ [2] gives [1,2,2]. If a[0] is a
					// Set, build removes the repeats and gives {1,2}.
					List l = items(a[0]);
					l.addAll(items(a[1]));
					return build(l, kind(a[0]));
				}
			};
			addFunction("(++)", append);
			addFunction("(--)", new F(2, coll) {
				public Cell post_processing(Cell[] a) throws QProcException {
					// One right item removes at most one match: [1,2,2,3] -- [2] gives [1,2,3].
					List l = items(a[0]);
					List m = items(a[1]);
					for (int i = 0; i < m.size(); i++)
						removeOne(l, (Cell) m.get(i));
					return build(l, kind(a[0]));
				}
			});
			BuiltInFunction union = new F(2, coll) {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[0]);
					List extra = items(a[1]);
					// Each left item uses up one match on the right, and the leftovers are
					// appended. Trace for [1,2,2] union [2,3]: the leftovers are [3], so the
					// result is [1,2,2,3].
					for (int i = 0; i < l.size(); i++)
						removeOne(extra, (Cell) l.get(i));
					l.addAll(extra);
					return build(l, kind(a[0]));
				}
			};
			addFunction("union", union);
			addFunction("(union)", union);
			BuiltInFunction intersect = new F(2, coll) {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[0]);
					List m = items(a[1]);
					List r = new ArrayList();
					// A left item is kept only if it can use up a match on the right. Trace for
					// [1,2,2] intersect [2,3]: the first 2 matches and the second finds none, so
					// the result is [2].
					for (int i = 0; i < l.size(); i++)
						if (removeOne(m, (Cell) l.get(i)))
							r.add(l.get(i));
					return build(r, kind(a[0]));
				}
			};
			addFunction("intersect", intersect);
			addFunction("(intersect)", intersect);
			BuiltInFunction and = new F(2, "Boolean -> Boolean -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// Non-short-circuit & is fine here, because F has marked both operands to be
					// evaluated.
					return bool(isTrue(a[0]) & isTrue(a[1]));
				}
			};
			addFunction("and", and);
			addFunction("(and)", and);
			BuiltInFunction or = new F(2, "Boolean -> Boolean -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return bool(isTrue(a[0]) | isTrue(a[1]));
				}
			};
			addFunction("or", or);
			addFunction("(or)", or);
			addFunction("not", new F(1, "Boolean -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return bool(!isTrue(a[0]));
				}
			});
			addFunction("if", new F(3, "Boolean -> a -> a -> a") {
				// This perform evaluates the condition, then only the branch it picks; the other
				// branch is never evaluated here.
				public Cell perform(Cell[] a, Evaluator e) throws TypeException, QProcException {
					e.evaluate(a[0]);
					Cell r = isTrue(a[0]) ? a[1] : a[2];
					e.evaluate(r);
					return r;
				}
			});
			addFunction("member", new F(2, "(List a) -> a -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return bool(indexOf(items(a[0]), a[1]) >= 0);
				}
			});
			addFunction("choose", new F(2, "a -> a -> a") {
				// Only the first argument is evaluated and returned; the second is left as it is.
				public Cell perform(Cell[] a, Evaluator e) throws TypeException, QProcException {
					e.evaluate(a[0]);
					return a[0];
				}
			});
			addFunction("count", new F(1, "(List a) -> Integer") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// Duplicates are counted, so a Bag [1,1] gives 2.
					return new Cell(Cell.INTEGER, items(a[0]).size());
				}
			});
			addFunction("sum", new F(1, "(List a) -> a") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return sum(numbers(a[0]));
				}
			});
			addFunction("avg", new F(1, "(List a) -> Float") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = numbers(a[0]);
					// An empty collection throws here instead of dividing by zero. [1,2] gives 3 /
					// 2 = 1.5 as a Float.
					if (l.isEmpty())
						throw new QProcException("avg of an empty collection");
					return new Cell(Cell.FLOAT, sum(l).getDouble() / l.size());
				}
			});
			addFunction("max", new F(1, "(List a) -> a") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// sign 1 picks the greatest by compareNodes and -1 the least. On a tie the
					// earliest item is kept, because the test is strictly greater than zero.
					return extreme(a[0], 1);
				}
			});
			addFunction("min", new F(1, "(List a) -> a") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return extreme(a[0], -1);
				}
			});
			addFunction("distinct", new F(1, "(List a) -> (List a)") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return build(distinct(items(a[0])), kind(a[0]));
				}
			});
			addFunction("sort", new F(1, "(List a) -> (List a)") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[0]);
					// The result is always a List, whatever kind the input was.
					Collections.sort(l, ORDER);
					return build(l, "List");
				}
			});
			addFunction("group", new F(1, "(List {a,b}) -> (List {a,(List b)})") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List keys = new ArrayList(), groups = new ArrayList();
					// Example: [{a,1},{b,2},{a,3}] gives [{a,[1,3]},{b,[2]}], with keys in the
					// order they are first seen. Each group is a List, while the outer result
					// keeps the input's kind.
					group(a[0], keys, groups);
					List r = new ArrayList();
					for (int i = 0; i < keys.size(); i++)
						r.add(pair((Cell) keys.get(i), build((List) groups.get(i), "List")));
					return build(r, kind(a[0]));
				}
			});
			addFunction("gc", new HigherOrder(2, "((List b) -> c) -> (List {a,b}) -> (List {a,c})") {
				Cell apply(Cell[] a, Evaluator e) throws TypeException, QProcException {
					List keys = new ArrayList(), groups = new ArrayList();
					group(a[1], keys, groups);
					List r = new ArrayList();
					for (int i = 0; i < keys.size(); i++) {
						// Unlike group, each group here is built in the input's kind before a[0]
						// is applied to it. Example: gc count [{a,1},{a,2}] gives [{a,2}].
						Cell v = new Cell(a[0], build((List) groups.get(i), kind(a[1])));
						e.evaluate(v);
						r.add(pair((Cell) keys.get(i), v));
					}
					return build(r, kind(a[1]));
				}
			});
			addFunction("map", new HigherOrder(2, "(a -> b) -> (List a) -> (List b)") {
				Cell apply(Cell[] a, Evaluator e) throws TypeException, QProcException {
					List l = items(a[1]), r = new ArrayList();
					for (int i = 0; i < l.size(); i++) {
						// Each item becomes the application (a[0] item), which is evaluated in
						// place and collected. The result kind follows a[1].
						Cell v = new Cell(a[0], l.get(i));
						e.evaluate(v);
						r.add(v);
					}
					return build(r, kind(a[1]));
				}
			});
			addFunction("flatmap", new HigherOrder(2, "(a -> (List b)) -> (List a) -> (List b)") {
				Cell apply(Cell[] a, Evaluator e) throws TypeException, QProcException {
					List l = items(a[1]), r = new ArrayList();
					for (int i = 0; i < l.size(); i++) {
						Cell v = new Cell(a[0], l.get(i));
						e.evaluate(v);
						// Every application must evaluate to a collection, otherwise items throws
						// TypeException.
						r.addAll(items(v));
					}
					return build(r, kind(a[1]));
				}
			});
			addFunction("fold", new HigherOrder(3, "(b -> a -> b) -> b -> (List a) -> b") {
				Cell apply(Cell[] a, Evaluator e) throws TypeException, QProcException {
					// A left fold. fold (+) 0 [1,2] builds ((+) 0) 1, evaluates it to 1, then ((+)
					// 1) 2 and evaluates that to 3. An empty list returns a[1] untouched.
					Cell acc = a[1];
					List l = items(a[2]);
					for (int i = 0; i < l.size(); i++) {
						acc = new Cell(new Cell(a[0], acc), l.get(i));
						e.evaluate(acc);
					}
					return acc;
				}
			});
			BuiltInFunction concat = new F(1, "(List (List a)) -> (List a)") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[0]), r = new ArrayList();
					for (int i = 0; i < l.size(); i++)
						r.addAll(items((Cell) l.get(i)));
					return build(r, kind(a[0]));
				}
			};
			addFunction("concat", concat);
			// As concat, but an item that is no collection is kept as it is (restructuring queries
			// give a list of pairs or a single pair per parent).
			addFunction("unnestCollection", new F(1, "(List a) -> (List b)") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[0]), r = new ArrayList();
					for (int i = 0; i < l.size(); i++) {
						Cell c = (Cell) l.get(i);
						if (c.representsCollection())
							r.addAll(items(c));
						else
							r.add(c);
					}
					return build(r, kind(a[0]));
				}
			});
			// XMLDSS instance UIDs are 'source&SLI&instance' (UIDUtility); a new instance of an
			// element is named by the element's SLI and the values it is made from, so every query
			// naming it gets the same UID.
			addFunction("generateUID", new F(2, "String -> (List a) -> String") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return generateUID(string(a[0]), items(a[1]));
				}
			});
			addFunction("renUID", new F(2, "String -> String -> String") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// The limit of 3 keeps any '&' inside the instance part in uid[2]. 'src&e1&x'
					// renamed with 'e2' gives 'src&e2&x'.
					String[] uid = string(a[0]).split("&", 3);
					if (uid.length < 3)
						throw new TypeException("A UID expected, found " + a[0]);
					return new Cell(Cell.STRING, "'" + uid[0] + "&" + string(a[1]) + "&" + uid[2] + "'");
				}
			});
			// An edge {x,y} becomes the path x -> new instance of the element -> y: triples
			// {x,generateUID e [x,y],y}. The element is named by its scheme, not by its extent.
			BuiltInFunction skolemiseEdge = new F(2, "(List {a,b}) -> c -> (List {a,String,b})") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// Argument 1 arrives unevaluated (see the meta change below), so a scheme
					// still carries its items, and the first item is taken as the SLI.
					String sli = a[1].isScheme() ? ((SchemeInfo) a[1].data()).getSchemeItems()[0] : string(a[1]);
					List l = items(a[0]), r = new ArrayList();
					for (int i = 0; i < l.size(); i++) {
						Cell p = (Cell) l.get(i);
						if (p.representsTuple() != 2)
							throw new TypeException("A pair expected, found " + p);
						List t = ASG.fromASGTuple(p);
						// t starts as [x,y]. The UID is made from a fresh [x,y] list, so inserting
						// into t at position 1 does not affect the keys, and t becomes [x,uid,y].
						t.add(1, generateUID(sli, ASG.fromASGTuple(p)));
						r.add(ASG.toASGTuple(new ArrayList(t)).root());
					}
					return build(r, kind(a[0]));
				}
			};
			// With mode "none" for argument 1, the scheme cell itself reaches post_processing
			// instead of its extent.
			skolemiseEdge.getEvaluationMeta().set(1, "none");
			addFunction("skolemiseEdge", skolemiseEdge);
			addFunction("contains", new F(2, "String -> String -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// An empty search string gives true, since indexOf("") is 0.
					return bool(string(a[0]).indexOf(string(a[1])) >= 0);
				}
			});
			addFunction("containsAny", new F(2, "String -> (List String) -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// An empty list gives false here. containsAll below gives true for an empty
					// list.
					List l = items(a[1]);
					for (int i = 0; i < l.size(); i++)
						if (string(a[0]).indexOf(string((Cell) l.get(i))) >= 0)
							return bool(true);
					return bool(false);
				}
			});
			addFunction("containsAll", new F(2, "String -> (List String) -> Boolean") {
				public Cell post_processing(Cell[] a) throws QProcException {
					List l = items(a[1]);
					for (int i = 0; i < l.size(); i++)
						if (string(a[0]).indexOf(string((Cell) l.get(i))) < 0)
							return bool(false);
					return bool(true);
				}
			});
			addFunction("lowerCase", new F(1, "String -> String") {
				public Cell post_processing(Cell[] a) throws QProcException {
					// string() strips the quotes, so the result must be wrapped in quotes again to
					// stay a quoted string value.
					return new Cell(Cell.STRING, "'" + string(a[0]).toLowerCase() + "'");
				}
			});
			addFunction("upperCase", new F(1, "String -> String") {
				public Cell post_processing(Cell[] a) throws QProcException {
					return new Cell(Cell.STRING, "'" + string(a[0]).toUpperCase() + "'");
				}
			});
			String[] ops = { "(+)", "(-)", "(*)", "(/)" };
			for (int i = 0; i < ops.length; i++) {
				// The operator character sits between the parentheses, for example '+' in "(+)".
				// The final copy lets each anonymous function keep its own operator.
				final char op = ops[i].charAt(1);
				addFunction(ops[i], new F(2, "a -> a -> a") {
					public Cell post_processing(Cell[] a) throws QProcException {
						return arithmetic(op, a[0], a[1]);
					}
				});
			}
		} catch (ParseException e) {
			throw new IllegalStateException("Bad type signature in the standard functions", e);
		}
	}

	// ------------------------------------------------------------------ value helpers

	private static final Comparator ORDER = new Comparator() {
		public int compare(Object a, Object b) {
			return Cell.compareNodes((Cell) a, (Cell) b);
		}
	};

	static List items(Cell c) throws TypeException {
		if (!c.representsCollection())
			throw new TypeException("A collection expected, found " + c);
		return ASG.fromASGCollection(c);
	}

	/**
	 * The spine head's data is read as a String. A name starting with "B" means Bag, "S" means
	 * Set, and anything else falls back to List.
	 */
	static String kind(Cell c) {
		String h = (String) c.spineHead().data();
		return h.startsWith("B") ? "Bag" : h.startsWith("S") ? "Set" : "List";
	}

	static Cell build(List items, String kind) {
		// Set results are deduplicated here, so the set operations above do not do it themselves.
		return ASG.toASGCollection(kind.equals("Set") ? distinct(items) : items, kind).root();
	}

	/**
	 * Two numbers match when compareNodes returns 0. Every other pair of cells is compared with
	 * equals.
	 */
	private static boolean same(Cell a, Cell b) {
		if (a.isNumberType() && b.isNumberType())
			return Cell.compareNodes(a, b) == 0;
		return a.equals(b);
	}

	static int indexOf(List l, Cell c) {
		for (int i = 0; i < l.size(); i++)
			if (same((Cell) l.get(i), c))
				return i;
		return -1;
	}

	/**
	 * Removes only the first match and reports whether there was one. The collection operators
	 * rely on this to handle one occurrence at a time.
	 */
	static boolean removeOne(List l, Cell c) {
		int i = indexOf(l, c);
		if (i >= 0)
			l.remove(i);
		return i >= 0;
	}

	/** The items in their first order, each once. */
	public static List distinct(List items) {
		// Quadratic, because each item is checked against all kept items through indexOf.
		List r = new ArrayList();
		for (int i = 0; i < items.size(); i++)
			if (indexOf(r, (Cell) items.get(i)) < 0)
				r.add(items.get(i));
		return r;
	}

	static Cell pair(Cell a, Cell b) {
		List l = new ArrayList();
		l.add(a);
		l.add(b);
		return ASG.toASGTuple(l).root();
	}

	/** Splits a collection of pairs into its keys and, per key, the list of second items. */
	static void group(Cell c, List keys, List groups) throws TypeException {
		List l = items(c);
		for (int i = 0; i < l.size(); i++) {
			Cell p = (Cell) l.get(i);
			if (p.representsTuple() != 2)
				throw new TypeException("A pair expected, found " + p);
			// In a pair cell the first item is read as p.l().r() and the second as p.r().
			int k = indexOf(keys, p.l().r());
			if (k < 0) {
				keys.add(p.l().r());
				groups.add(new ArrayList());
				k = keys.size() - 1;
			}
			((List) groups.get(k)).add(p.r());
		}
	}

	static List numbers(Cell c) throws TypeException {
		List l = items(c);
		for (int i = 0; i < l.size(); i++)
			if (!((Cell) l.get(i)).isNumberType())
				throw new TypeException("A number expected, found " + l.get(i));
		return l;
	}

	static Cell sum(List l) {
		// s adds up only Integer items, and d adds up every item as a double. [1,2] gives Integer
		// 3, while [1,2.5] makes real true and gives Float 3.5. An empty list gives Integer 0.
		long s = 0;
		double d = 0;
		boolean real = false;
		for (int i = 0; i < l.size(); i++) {
			Cell c = (Cell) l.get(i);
			real |= c.isFloat();
			s += c.isInteger() ? c.getLong() : 0;
			d += c.getDouble();
		}
		return real ? new Cell(Cell.FLOAT, d) : new Cell(Cell.INTEGER, s);
	}

	static Cell extreme(Cell c, int sign) throws TypeException {
		List l = items(c);
		if (l.isEmpty())
			throw new TypeException("max/min of an empty collection");
		Cell m = (Cell) l.get(0);
		for (int i = 1; i < l.size(); i++)
			if (Cell.compareNodes((Cell) l.get(i), m) * sign > 0)
				m = (Cell) l.get(i);
		return m;
	}

	/**
	 * The UID of the instance of element sli made from the given values: the source of the first
	 * UID among them, the SLI, and the values joined by '/' (a UID of that source without its
	 * source part).
	 */
	static Cell generateUID(String sli, List keys) throws TypeException {
		String source = null;
		StringBuffer inst = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			Cell k = (Cell) keys.get(i);
			// Trace: sli "e" with keys ['s&a&1', 'x']. The first key splits into 3 parts, so
			// source becomes "s" and its value is cut to "a&1". 'x' is kept whole. The result is
			// 's&e&a&1/x'. A UID from another source keeps its own source part, and non-string
			// keys are taken by toString.
			String v = k.isString() ? string(k) : k.toString();
			String[] uid = v.split("&", 3);
			if (uid.length == 3 && source == null)
				source = uid[0];
			if (uid.length == 3 && uid[0].equals(source))
				v = v.substring(source.length() + 1);
			inst.append(i > 0 ? "/" : "").append(v);
		}
		// When no key is a UID, the source part is left empty.
		return new Cell(Cell.STRING, "'" + (source == null ? "" : source) + "&" + sli + "&" + inst + "'");
	}

	static String string(Cell c) throws TypeException {
		if (!c.isString())
			throw new TypeException("A string expected, found " + c);
		String s = c.text();
		// Strips one pair of enclosing single quotes, so 'abc' becomes abc. Any other text is
		// returned as it is.
		return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
	}

	static Cell arithmetic(char op, Cell a, Cell b) throws QProcException {
		if (!a.isNumberType() || !b.isNumberType())
			throw new TypeException("Numbers expected for (" + op + "), found " + a + " and " + b);
		// Two Integers stay Integer for +, - and *. Division stays Integer only when exact: 6 / 3
		// gives 2, while 7 / 2 drops to the Float path and gives 3.5.
		if (a.isInteger() && b.isInteger()) {
			long x = a.getLong(), y = b.getLong();
			switch (op) {
			case '+': return new Cell(Cell.INTEGER, x + y);
			case '-': return new Cell(Cell.INTEGER, x - y);
			case '*': return new Cell(Cell.INTEGER, x * y);
			default:
				if (y == 0)
					throw new QProcException("Division by zero");
				if (x % y == 0)
					return new Cell(Cell.INTEGER, x / y);
			}
		}
		// This path is reached when either operand is not an Integer, or when an Integer division
		// is not exact.
		double x = a.getDouble(), y = b.getDouble();
		switch (op) {
		case '+': return new Cell(Cell.FLOAT, x + y);
		case '-': return new Cell(Cell.FLOAT, x - y);
		case '*': return new Cell(Cell.FLOAT, x * y);
		default:
			if (y == 0)
				throw new QProcException("Division by zero");
			return new Cell(Cell.FLOAT, x / y);
		}
	}
}
