package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.util.Map;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.p2p.qproc.reformulate.ReformulationConfiguration;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

/**
 * All query-planner algorithms must implement this interface
 * 
 */
public interface QPlannerAlgorithm {

	/**
	 * Create a query plan for current peer-state
	 * 
	 * @param query
	 *            graph
	 * @param config
	 *            reformulation configuration
	 * 
	 * @return array of schema maps <integrated,source,mappings>
	 */
	public Set[] plan(ASG query, ReformulationConfiguration config)
			throws QProcException;

	/**
	 * Create a query plan for current peer-state
	 * 
	 * @param query
	 *            graph
	 * @param start
	 *            global node
	 * @param config
	 *            reformulation configuration
	 * 
	 * @return array of schema maps <integrated,source,mappings>
	 */
	public Set[] plan(ASG query, int start, ReformulationConfiguration config)
			throws QProcException;

	/**
	 * Construct and add schema and associated mappings to current state
	 * 
	 * @param schemas
	 *            <merge_this, merge_that, merge_result>
	 */
	public void constructSchema(Set schemas, Map seeds, Map tns)
			throws QProcException;

	/**
	 * Make schema instances based on extents & constraints of existing schemas.
	 * 
	 * @param g
	 *            mapping graph
	 * @return Set[] <integrated,mappings>
	 */
	public Set[] makeSchemaInstances(Graph g, Set target)
			throws QProcException;

	/**
	 * Determine if all nodes have been visited
	 * 
	 * @return boolean
	 */
	public boolean isStop();

	/**
	 * Clear this algorithm
	 */
	public void clear();

}
