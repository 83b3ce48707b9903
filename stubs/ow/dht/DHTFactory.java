// Stand-in for Overlay Weaver's ow.dht.DHTFactory (as the project used it), which no registry
// serves: makes a DHT with the provider named by the configuration's implementation name. The
// providers are the standard one and the project's ("ADHT"), looked up by class name.
package ow.dht;

import java.util.LinkedHashMap;
import java.util.Map;

import ow.dht.impl.StandardDHTProvider;
import ow.id.ID;

public final class DHTFactory {
	private static final String[] PROVIDER_CLASSES = {
		"ow.dht.impl.StandardDHTProvider",
		"uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTProvider"
	};

	private static Map<String, StandardDHTProvider> providers;

	private DHTFactory() {
	}

	private static synchronized Map<String, StandardDHTProvider> getProviders() {
		if (providers == null) {
			providers = new LinkedHashMap<String, StandardDHTProvider>();
			for (String cls : PROVIDER_CLASSES) {
				try {
					StandardDHTProvider p = (StandardDHTProvider) Class.forName(cls).getDeclaredConstructor().newInstance();
					providers.put(p.getName(), p);
				} catch (ReflectiveOperationException | LinkageError e) {
					// that provider is not on the class path
				}
			}
		}
		return providers;
	}

	public static DHTConfiguration getDefaultConfiguration() {
		return new DHTConfiguration();
	}

	private static StandardDHTProvider getProvider(DHTConfiguration config) throws Exception {
		StandardDHTProvider p = getProviders().get(config.getImplementationName());
		if (p == null)
			throw new Exception("No such DHT implementation: " + config.getImplementationName());
		return p;
	}

	public static DHT getDHT(DHTConfiguration config) throws Exception {
		return getDHT(config, null);
	}

	public static DHT getDHT(DHTConfiguration config, ID selfID) throws Exception {
		return getProvider(config).getDHT(config, selfID);
	}

	public static DHT getDHT(short applicationID, short applicationVersion, DHTConfiguration config, ID selfID)
		throws Exception {
		return getProvider(config).getDHT(applicationID, applicationVersion, config, selfID);
	}
}
