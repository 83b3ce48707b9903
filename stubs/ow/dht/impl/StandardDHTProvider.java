// Stand-in for Overlay Weaver's ow.dht.impl.StandardDHTProvider, which no registry serves.
package ow.dht.impl;

import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.id.ID;

public class StandardDHTProvider {
	public String getName() {
		return "StandardDHT";
	}

	public DHT getDHT(DHTConfiguration config, ID selfID) throws Exception {
		return new StandardDHTImpl(config, selfID);
	}

	public DHT getDHT(short applicationID, short applicationVersion, DHTConfiguration config, ID selfID)
		throws Exception {
		return new StandardDHTImpl(applicationID, applicationVersion, config, selfID);
	}
}
