package uk.ac.ic.doc.automed.p2p.qproc.planner;

import ow.id.ID;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

/**
 * Recursive query-planning methods
 * 
 */
public interface QPlannerAlgorithmRecursive {

	/**
	 * Handle result appropriately
	 * 
	 * @param result
	 * @return byte[] for DHT, Object[] locally
	 */
	public Object handleResult(Object result) throws QProcException;

	/**
	 * Create a query plan for current peer-state
	 * 
	 * @param query
	 *            query ID
	 * @param global
	 *            graph
	 * @param p
	 *            runtime parameters
	 * 
	 * @return Map of schema-id -> schema map <integrated schema (s1 & s2 &
	 *         result), extents, List<Transformation>>
	 */
	public QueryPlannerResult plan(ID query, Graph global, RuntimeParameters p)
			throws QProcException;

	/**
	 * Add a custom processing handler
	 * 
	 * @param event
	 */
	public void addEventHandler(P2PListener event);

	/**
	 * Fire appropriate event handler
	 * 
	 * @param event
	 * @param input
	 */
	public void fireEvent(int event, Object input);

	/**
	 * Clear runtime data
	 */
	public void clear();

}
