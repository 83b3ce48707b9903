package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The views given by the transformations of one kind (2 delete, 5 contract, 3 rename, 6 ident) on
 * the shortest pathway from a source schema to a target schema: a deleted or contracted scheme is
 * defined by the transformation's query, a renamed scheme by its new name; an ident step keeps
 * every scheme as it is and so defines none.
 */
public class AtomicViewMap {

	private final Map viewMap = new HashMap();

	private AtomicViewMap() {
	}

	public static AtomicViewMap getInstance(Schema source, Schema target, QueryProcessorConfiguration qpc, int action)
			throws BuildViewException {
		AtomicViewMap m = new AtomicViewMap();
		try {
			// Only steps on the shortest pathway are used, and only those whose action from
			// path[i] matches action.
			Schema[] path = source.findShortestPath(target);
			for (int i = 0; i + 1 < path.length; i++) {
				Transformation t = Transformation.getTransformation(path[i], path[i + 1]);
				if (t.getActionFrom(path[i]) != action)
					continue;
				if (action == 3) {
					Scheme[] oldones = t.getSchemaObject(path[i]).getSchemeObjects();
					Scheme[] newones = t.getSchemaObject(path[i + 1]).getSchemeObjects();
					// Old and new schemes are paired by position, so the k-th old scheme maps to
					// the k-th new one.
					for (int k = 0; k < oldones.length; k++)
						m.viewMap.put(oldones[k].getRefSchemaObject().getSchemeNamesString(false), new Cell(
								Cell.SCHEME, new SchemeInfo(target.getName(), newones[k].getRefSchemaObject()
										.getSchemeNamesString(false))));
				} else if (action == 2 || action == 5) {
					SchemaObject so = t.getSchemaObject(path[i]);
					// The key is the bare scheme, so a later step on the same scheme overwrites an
					// earlier one.
					m.viewMap.put(so.getSchemeNamesString(false), query(t.getFunction(), qpc));
				}
			}
		} catch (AutoMedException e) {
			throw new BuildViewException("Cannot follow the pathway from " + source.getName() + " to "
					+ target.getName(), e);
		}
		return m;
	}

	/** The query of a delete or contract, taking the part of a Range the range semantics asks for. */
	private static Cell query(String fun, QueryProcessorConfiguration qpc) throws BuildViewException {
		// A step with no query gets the default view for the range semantics.
		if (fun == null)
			return ReformulationUtility.getDefaultQuery(qpc.getRangeSemantics());
		try {
			Cell q = new ASG(fun).root();
			// Range a b: semantics 12 keeps a (l().r()), 13 keeps b (r()), and any other value
			// keeps the whole Range.
			if (q.representsConstructor("Range") && q.spineArity() == 2) {
				if (qpc.getRangeSemantics() == 12)
					q = q.l().r();
				else if (qpc.getRangeSemantics() == 13)
					q = q.r();
			}
			return q;
		} catch (ParseException e) {
			throw new BuildViewException("Cannot parse query: " + fun, e);
		}
	}

	/** Scheme string -> its defining query. */
	public Map getViewMap() {
		// This is the map itself, not a copy.
		return viewMap;
	}
}
