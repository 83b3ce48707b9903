package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * A map from each scheme of a source schema to its view over a target schema, made by composing
 * atomic view maps (one per kind of transformation on the pathway between the two).
 */
public abstract class CompositeViewMap {

	protected Schema _sourceSchema;
	protected Schema _targetSchema;
	protected QueryProcessorConfiguration _qpc;
	private Map viewMap;

	protected CompositeViewMap(Schema source, Schema target, QueryProcessorConfiguration qpc) {
		_sourceSchema = source;
		_targetSchema = target;
		_qpc = qpc;
	}

	protected abstract void buildViews() throws BuildViewException;

	/**
	 * Starts every scheme of the source schema as its own view, then puts in the definitions of
	 * the atomic maps (in the order given) until no scheme of a view has a definition left.
	 */
	protected void buildViews(Map[] atomicMaps) throws BuildViewException {
		Map defs = new HashMap();
		for (int i = 0; i < atomicMaps.length; i++)
			defs.putAll(atomicMaps[i]);
		viewMap = new HashMap();
		SchemaObject[] sos = _sourceSchema.getSchemaObjects();
		for (int i = 0; i < sos.length; i++) {
			String scheme = sos[i].getSchemeNamesString(false);
			// Each scheme starts as itself, qualified with the target schema name, and is then
			// expanded.
			Cell view = expand(new Cell(Cell.SCHEME, new SchemeInfo(_targetSchema.getName(), scheme)), defs,
					new HashSet());
			viewMap.put(scheme, view);
			// Both key forms share the same view cell.
			viewMap.put(sos[i].getSchemeNamesString(true), view);
		}
	}

	/** c with every scheme that has a definition replaced by its (expanded) definition. */
	private Cell expand(Cell c, Map defs, Set open) throws BuildViewException {
		if (c == null)
			return null;
		if (c.isScheme()) {
			String key = ((SchemeInfo) c.data()).getSchemeNamesString(false);
			Cell def = (Cell) defs.get(key);
			if (def == null)
				return c;
			// open holds the schemes being expanded on the current path; meeting one again is a
			// cycle, which would otherwise recurse forever.
			if (!open.add(key))
				throw new BuildViewException("The view of " + key + " is defined through itself");
			// The definition is copied, so expansion never changes the stored one.
			Cell r = expand(def.copyOfGraph(), defs, open);
			// The key is removed once done, so the same scheme in sibling branches is not taken as
			// a cycle.
			open.remove(key);
			return r;
		}
		Cell l = expand(c.l(), defs, open), r = expand(c.r(), defs, open);
		// A subtree with nothing expanded is returned as is, without a copy.
		if (l == c.l() && r == c.r())
			return c;
		Cell n = c.copyOfGraph();
		n.set_l(l);
		n.set_r(r);
		return n;
	}

	/** Scheme string (short and long forms) -> the defining query over the target schema. */
	public Map getViewMap() throws BuildViewException {
		// The views are built on the first call.
		if (viewMap == null)
			buildViews();
		return viewMap;
	}
}
