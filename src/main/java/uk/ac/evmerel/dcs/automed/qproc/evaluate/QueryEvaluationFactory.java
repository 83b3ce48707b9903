package uk.ac.evmerel.dcs.automed.qproc.evaluate;

import uk.ac.evmerel.dcs.automed.qproc.ProviderInitialisationException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationProvider;

/**
 * Creates the evaluation provider named (by class name) in a configuration, a new one per call so
 * that concurrent evaluations do not share state.
 */
public class QueryEvaluationFactory {

	public static QueryEvaluationProvider getProviderInstance(String name, QueryProcessorConfiguration qpc)
			throws ProviderInitialisationException {
		try {
			Class c = Class.forName(name);
			try {
				// A constructor taking the configuration is preferred. A class without one falls
				// back to its no-argument constructor, which never sees qpc.
				return (QueryEvaluationProvider) c.getConstructor(new Class[] { QueryProcessorConfiguration.class })
						.newInstance(new Object[] { qpc });
			} catch (NoSuchMethodException e) {
				return (QueryEvaluationProvider) c.getDeclaredConstructor().newInstance();
			}
		} catch (Exception e) {
			throw new ProviderInitialisationException("Cannot create the evaluation provider " + name, e);
		}
	}
}
