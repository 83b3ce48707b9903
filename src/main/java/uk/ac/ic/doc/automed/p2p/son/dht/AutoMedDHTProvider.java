package uk.ac.ic.doc.automed.p2p.son.dht;

import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.impl.StandardDHTProvider;
import ow.id.ID;
import ow.routing.RoutingService;

/**
 * Provider for the AutoMed distributed hash table. 
 */
public class AutoMedDHTProvider extends StandardDHTProvider {
	
	private static final String DHT_NAME = "ADHT"; 

	/**
	 * Constructs a new provider for the AutoMed distributed hash table. 
	 */
	public AutoMedDHTProvider(){
		super();
	}

	@Override
	public String getName() {
		return DHT_NAME;
	}
	
	/**
	 * Every factory method here returns an AutoMedDHTImpl, so swapping this provider in changes
	 * the implementation but not how callers ask for it.
	 */
	@Override
	public DHT getDHT(DHTConfiguration config, ID selfID) throws Exception {
		return new AutoMedDHTImpl(config, selfID);
	}

	@Override
	public DHT getDHT(short applicationID, short applicationVersion, DHTConfiguration config, ID selfID) throws Exception {
		return new AutoMedDHTImpl(applicationID, applicationVersion, config, selfID);
	}
	
	/**
	 * Returns a new instance of the AutoMed DHT.
	 */	
	public static DHT getDHTInstance(short applicationID, short applicationVersion, DHTConfiguration config, ID selfID) throws Exception {
		// Static variant, so an AutoMedDHTImpl can be built without first creating a provider.
		return new AutoMedDHTImpl(applicationID, applicationVersion, config, selfID);
	}	

	/**
	 * Builds the DHT on the routing service it is given.
	 */
	public DHT getDHT(final DHTConfiguration config, final RoutingService routingSvc) throws Exception {
		return new AutoMedDHTImpl(config, routingSvc);
	}	
}
