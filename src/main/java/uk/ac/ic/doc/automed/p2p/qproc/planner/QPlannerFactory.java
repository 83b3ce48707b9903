/*
 * Creates query planners by reflection from a fixed set of supported classes, and caches recursive
 * planners by message ID. A planner class name is matched against a table of names to find its
 * Class. That class is then built through a constructor taking the application context. Cached
 * planners are shared through static state until clear resets each of them and empties the cache.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.reformulate.ReformulationConfiguration;

/**
 * Static factory for query-planner classes
 * 
 * 
 */
public class QPlannerFactory {

	private QPlannerFactory() {
	}

	/**
	 * Shared by every caller: message ID to recursive planner.
	 */
	private static Map planners = new HashMap();

	/**
	 * Parallel to algoClasses: the name at index i selects the class at index i, so both arrays
	 * must stay the same length and order.
	 */
	private static String[] algoClassNames = { 
		QPlannerMain.class.getName(),
	};
	private static Class[] algoClasses = { 
		QPlannerMain.class,
	};

	private static Class getAlgoClass(String name) throws NotFoundException {
		Class cls = null;
		for (int i = 0; i < algoClassNames.length; i++) {
			String cname = algoClassNames[i];
			// Needs an exact match on the fully qualified class name.
			if (cname.equals(name)) {
				cls = algoClasses[i];
				break;
			}
		}
		if (cls != null) {
			return cls;
		}
		throw new NotFoundException("Class " + name + " is not supported!");
	}

	public static QPlannerAlgorithmRecursive getQPlannerRecursiveInstance(
			String name, AppContext cxt) throws NotFoundException {
		QPlannerAlgorithmRecursive algo = (QPlannerAlgorithmRecursive) getQPlannerInstance(name, cxt);
		if (algo instanceof QPlannerAlgorithmRecursive) {
			return algo;
		}
		throw new NotFoundException("Class " + name
				+ " is not a recursive planner type");
	}

	/**
	 * On a cache hit the name is ignored, and the planner for that message ID is returned with
	 * whatever state earlier calls left in it.
	 */
	public static QPlannerAlgorithmRecursive getQPlannerRecursiveInstance(
			String msgID, String name, AppContext cxt) throws NotFoundException {
		QPlannerAlgorithmRecursive algo = (QPlannerAlgorithmRecursive) planners.get(msgID);
		if (algo == null) {
			algo = (QPlannerAlgorithmRecursive) getQPlannerInstance(name, cxt);
			planners.put(msgID, algo);
		}
		if (algo instanceof QPlannerAlgorithmRecursive) {
			return algo;
		}
		throw new NotFoundException("Class " + name
				+ " is not a recursive planner type");
	}

	public static Object getQPlannerInstance(String name, AppContext cxt)
			throws NotFoundException {
		Class cls = getAlgoClass(name);
		try {
			// getConstructor matches parameter types exactly, so the planner needs a public
			// constructor declared with the context's runtime class, not just a supertype of it.
			Constructor constructor = cls.getConstructor(new Class[] { cxt
					.getClass() });
			Object planner = constructor.newInstance(new Object[] { cxt });
			return planner;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new NotFoundException("Could not instantiate class " + cls);
		}
	}

	public static boolean isIConfigBPFirstDetected(ReformulationConfiguration config) {
		boolean yes = false;
		return yes;
	}

	public static void clear() {
		if (planners != null) {
			Iterator it = planners.values().iterator();
			while (it.hasNext()) {
				// Only recursive planners are cached (getQPlannerRecursiveInstance).
				QPlannerAlgorithmRecursive algo = (QPlannerAlgorithmRecursive) it.next();
				algo.clear();
			}
			planners.clear();
		}
	}

}
