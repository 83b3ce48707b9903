package uk.ac.ic.doc.automed.qproc.eval;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Looked up in QueryEvaluationFactory by getName(). If two providers report the same name, the
 * later one replaces the earlier. Callers receive a shared instance.
 */
public interface QueryEvaluationProvider {
	public String getName();
	
	public QueryProcessorConfiguration getConfiguration();
	
	/**
	 * evaluate the given IQL given the definied configurations. IQL is given as ASG
	 * @param g query to be evaluated
	 * @param qpc configurations as execution environment
	 * @throws QueryEvaluationException
	 * @see ASG
	 * @see QueryProcessorConfiguration
	 */
	public void evaluate(ASG g, QueryProcessorConfiguration qpc)
			throws QueryEvaluationException ;
	
	/**
	 * evaluate the given IQL given the definied configurations. IQL is given as Cell
	 * @param cell query to be evaluated
	 * @param qpc configurations as execution environment
	 * @throws QueryEvaluationException
	 * @see Cell
	 * @see QueryProcessorConfiguration
	 */
	public void evaluateIncrementally(Cell cell,QueryProcessorConfiguration qpc)
			throws QueryEvaluationException;
}
