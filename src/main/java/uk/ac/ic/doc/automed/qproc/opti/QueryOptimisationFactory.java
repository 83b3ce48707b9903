package uk.ac.ic.doc.automed.qproc.opti;

import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.optimise.StandardOptimisationProvider;
import uk.ac.ic.doc.automed.qproc.ProviderNotFoundException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class QueryOptimisationFactory {
	/**
	 * Each class needs a public no-argument constructor and must implement
	 * QueryOptimisationProvider, or it is left out of the table.
	 */
	private static final Class[] PROVIDERS={StandardOptimisationProvider.class};
	private static final Map providerTable=new HashMap();
	private static final boolean debugError=Debugger.atSectionDebugLevel(20, 6);
	static {
		Object o;
		Class cls=null;
		for(int i=0; i<PROVIDERS.length; i++){
			try {
				cls=PROVIDERS[i];
				o=cls.newInstance();
			} catch (Exception e) {
				// Logged only at this debug level. The provider is then absent, and
				// getProviderInstance throws for its name.
				if(debugError)
					Logger.error("QueryOptimisationFactory","static initializer",
							"Could not create a new object of provider class " +
							cls.getName(),
							e);
				continue;
			}
			if(o instanceof QueryOptimisationProvider) {
				QueryOptimisationProvider p=(QueryOptimisationProvider)o;
				// Keyed by getName(). A later class reporting the same name overwrites the earlier
				// entry.
				providerTable.put(p.getName(),p);
			}
		}
	}
	
	/**
	 * the universal provider of query optimisation. All the optimisation should be 
	 * called through this provider in order make the system flexible w.r.t the
	 * optimisation specific. Implementations of a particular optimisation provider
	 * should be registered at the static block
	 * @param providerName the name of the provider from which the provider instance
	 * can be retrieved. See implementations QueryOptmisationProvider interface for more detail's
	 * @return instance of the provider
	 * @throws ProviderNotFoundException
	 * @see QueryOptimisationProvider
	 */
	public static QueryOptimisationProvider getProviderInstance(String providerName) 
			throws ProviderNotFoundException{
		// Every caller asking for the same name gets the same instance. Settings such as
		// value-based optimisation are therefore shared across callers.
		QueryOptimisationProvider op=(QueryOptimisationProvider)providerTable.get(providerName);
		if(op==null)
			throw new ProviderNotFoundException("Provider not found: "+providerName);
		return op;
	}
}
