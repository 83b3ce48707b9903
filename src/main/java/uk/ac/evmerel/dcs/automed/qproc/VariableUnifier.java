package uk.ac.evmerel.dcs.automed.qproc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Renames the variables bound in a query (generator patterns, lambda patterns, lets) apart: each
 * binder gets a name no other query uses, so that view definitions put into one another cannot
 * capture each other's variables.
 */
public class VariableUnifier {

	private static final AtomicLong counter = new AtomicLong();

	public static void unify(ASG g) throws QProcException {
		unify(g.root(), new HashMap());
	}

	private static boolean isVar(Cell c) {
		return c != null && c.data() instanceof String && (c.isVarOrSysVar()
				|| (c.isFunction() && !((String) c.data()).startsWith("("))) && !"_".equals(c.data());
	}

	/**
	 * Gives the pattern's variables fresh names, returning the scope they are seen in. In a
	 * generator pattern (join true) a variable already in scope keeps its name: it is a join
	 * condition, not a new binding.
	 */
	private static Map bind(Cell pattern, Map scope, boolean join) {
		Map m = new HashMap(scope);
		List vars = ASG.getVars(pattern);
		// A bare function-tagged name that forms the whole pattern is taken as one variable, since
		// getVars collects only variable cells.
		if (isVar(pattern) && pattern.isFunction())
			vars = java.util.Collections.singletonList(pattern.data());
		for (int i = 0; i < vars.size(); i++) {
			String v = (String) vars.get(i);
			// An earlier _uN suffix is stripped before the new one is added, so renaming twice
			// gives x_u7, not x_u3_u7. The shared counter keeps names distinct across calls and
			// threads.
			if (!v.equals("_") && !v.equals("$wrapper") && !(join && scope.containsKey(v)))
				m.put(v, v.replaceAll("_u[0-9]+$", "") + "_u" + counter.incrementAndGet());
		}
		rename(pattern, m);
		return m;
	}

	private static void rename(Cell c, Map scope) {
		if (c == null)
			return;
		if (isVar(c)) {
			if (scope.containsKey(c.data())) {
				c.setData(scope.get(c.data()));
				// A bound function-tagged name is retagged as a variable so that it is no longer
				// read as a function name.
				if (c.isFunction())
					c.setTag(Cell.VARIABLE);
			}
			return;
		}
		rename(c.l(), scope);
		rename(c.r(), scope);
	}

	private static void unify(Cell c, Map scope) {
		if (c == null)
			return;
		if (isVar(c)) {
			rename(c, scope);
		} else if (c.isLambda()) {
			Map inner = bind(c.l(), scope, false);
			unify(c.r(), inner);
		} else if (c.representsComprehension()) {
			Cell q = c.l().r();
			if (q.representsGenerator()) {
				// The source is renamed in the outer scope before the pattern binds. The new scope
				// then covers the later qualifiers and the head.
				unify(q.r(), scope);
				scope = bind(q.l().r(), scope, true);
			} else {
				unify(q, scope);
			}
			unify(c.r(), scope);
		} else if (c.representsLet()) {
			// The let value sees only the outer scope; the bound names cover the body alone.
			unify(c.l().r(), scope);
			unify(c.r(), bind(c.l().l().r(), scope, false));
		} else {
			unify(c.l(), scope);
			unify(c.r(), scope);
		}
	}
}
