package uk.ac.ic.doc.automed.qproc.opti;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * interface of query optimisation providers
 *
 */
public interface QueryOptimisationProvider {
	/**
	 * Key under which QueryOptimisationFactory registers this provider. It must match the name
	 * callers pass to getProviderInstance.
	 */
	public String getName();
	/**
	 * optimise the given query
	 * @param g IQL query in the format of ASG
	 * @param sources schemas about the sources to be used for optimisation. A source schema
	 * should be preceded by a Result_ schema which maintains the metadata about the result set
	 * generated from the source
	 * @param qpc the environment for query optimisation
	 * @throws QueryOptimisationException
	 * @see ASG
	 * @see QueryOptimisationConfiguration
	 */
	public void optimise(ASG g,Schema[] sources,QueryProcessorConfiguration qpc)
	throws QueryOptimisationException;
	/**
	 * configure to use value based optimisation or not. Value based optimisation
	 * is a special analysis on query parameters where the provider might leverage
	 * knowledge of the values implied by the query parameters to optimise the 
	 * particular query
	 * @param valueBasedOpt true if the provider will use value analysis
	 */
	public void setValueBasedOptimisation(boolean valueBasedOpt);
	/**
	 * Reflects the last setValueBasedOptimisation call on this instance. Since the factory shares
	 * instances, that call may have come from another caller.
	 */
	public boolean getValueBasedOptimisation();
}
