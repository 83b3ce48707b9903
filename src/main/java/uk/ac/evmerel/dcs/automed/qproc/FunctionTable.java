package uk.ac.evmerel.dcs.automed.qproc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * The IQL functions known by name ("count", "(++)", "like" ...). Subclasses add theirs in their
 * constructors; an evaluator looks names up in the tables merged together.
 */
public class FunctionTable {

	private final Map functions = new LinkedHashMap();

	public FunctionTable() {
	}

	public void addFunction(String iqlName, BuiltInFunction f) {
		functions.put(iqlName, f);
		Cell.addFunctionName(iqlName);
	}

	public BuiltInFunction getFunction(String iqlName) {
		return (BuiltInFunction) functions.get(iqlName);
	}

	public boolean contains(String iqlName) {
		return functions.containsKey(iqlName);
	}

	/** Adds the functions of another table (its names win). */
	public void addAll(FunctionTable ft) {
		for (Iterator it = ft.functions.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			addFunction((String) e.getKey(), (BuiltInFunction) e.getValue());
		}
	}

	/** Resets state kept between evaluations (none in the plain table). */
	public void reinitialise() {
	}
}
