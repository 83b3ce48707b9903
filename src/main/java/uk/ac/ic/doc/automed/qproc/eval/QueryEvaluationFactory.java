/*
 * Instantiates each listed provider class once, at class load, and registers those that implement
 * QueryEvaluationProvider under their getName value; lookups return that shared instance or throw
 * ProviderNotFoundException.
 */
package uk.ac.ic.doc.automed.qproc.eval;

import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.ic.doc.automed.qproc.ProviderNotFoundException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class QueryEvaluationFactory {
	private static final Class[] PROVIDERS={Evaluator.class};
	private static final Map providerTable=new HashMap();
	private static final boolean debugError=Debugger.atSectionDebugLevel(20, 6);
	static {
		Object o;
		Class cls=null;
		for(int i=0; i<PROVIDERS.length; i++) {
			try {			
				cls=PROVIDERS[i];
				o=cls.newInstance();
			} catch (Exception e) {
				// A class that cannot be instantiated is skipped and logged only at this debug
				// level, so the remaining classes still register.
				if(debugError)
					Logger.error("QueryEvaluationFactory","static initializer",
							"Could not create a new object of provider class " +
							cls.getName(),
							e);
				continue;
			}
			// Objects that are not providers are dropped silently; a duplicate name overwrites the
			// earlier entry.
			if(o instanceof QueryEvaluationProvider) {
				QueryEvaluationProvider p=(QueryEvaluationProvider)o;
				providerTable.put(p.getName(), p);
			}
		}
	}
	
	
	public static QueryEvaluationProvider getProviderInstance(String name) throws ProviderNotFoundException {
		QueryEvaluationProvider qep=(QueryEvaluationProvider)providerTable.get(name);
		if(qep==null)
			throw new ProviderNotFoundException("Provider not found: "+name);
		else
			return qep;
	}
}
