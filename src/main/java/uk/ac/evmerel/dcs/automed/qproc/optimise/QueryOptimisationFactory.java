/*
 * Looks up an optimisation provider by name through the registry's own factory, turning its
 * not-found error into this package's initialisation exception.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import uk.ac.evmerel.dcs.automed.qproc.ProviderInitialisationException;
import uk.ac.ic.doc.automed.qproc.ProviderNotFoundException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;

/**
 * Finds an optimisation provider by name in the providers registered with
 * {@link uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationFactory}.
 */
public class QueryOptimisationFactory {

	public static QueryOptimisationProvider getProviderInstance(String name) throws ProviderInitialisationException {
		try {
			return uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationFactory.getProviderInstance(name);
		} catch (ProviderNotFoundException e) {
			// The not-found exception is kept as the cause, so the reason for the failed lookup is
			// not lost.
			throw new ProviderInitialisationException("Cannot find the optimisation provider " + name, e);
		}
	}
}
