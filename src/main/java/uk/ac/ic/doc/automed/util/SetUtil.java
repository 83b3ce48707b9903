package uk.ac.ic.doc.automed.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Set and collection helpers; none changes its arguments except unionAdd's list.
 */
public class SetUtil {

	private SetUtil() {
	}

	public static Set setIntersection(Set a, Set b) {
		// A new HashSet, so the order of a and b is not kept.
		HashSet r = new HashSet(a);
		r.retainAll(b);
		return r;
	}

	public static HashSet setDifference(Set a, Set b) {
		HashSet r = new HashSet(a);
		r.removeAll(b);
		return r;
	}

	/** Appends to the list each element of c that it does not hold yet. */
	public static void unionAdd(List list, Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			Object o = it.next();
			// list.contains is linear, so this is quadratic. Duplicates already in the list stay;
			// duplicates within c are added once.
			if (!list.contains(o))
				list.add(o);
		}
	}

	public static Stack copyCollection(Stack s) {
		Stack r = new Stack();
		// Bottom-to-top order is kept; the elements are shared, not copied.
		r.addAll(s);
		return r;
	}
}
