/*
 * Supplies the Cresendo routing algorithm under the name "Cresendo", hands out a fresh
 * CresendoConfiguration as its default, and builds a Cresendo instance from a configuration and
 * routing service.
 */
package uk.ac.ic.doc.automed.p2p.routing;

import java.security.InvalidAlgorithmParameterException;

import ow.routing.RoutingAlgorithm;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingAlgorithmProvider;
import ow.routing.RoutingService;

import uk.ac.ic.doc.automed.NotImplementedException;

public class CresendoProvider implements RoutingAlgorithmProvider {
	
	private static final String ALGORITHM_NAME = "Cresendo";

	@Override
	public String getName() {		
		return ALGORITHM_NAME;
	}

	public RoutingAlgorithmConfiguration getDefaultConfiguration() {
		return new CresendoConfiguration();
	}

	public RoutingAlgorithm initializeAlgorithmInstance(
			RoutingAlgorithmConfiguration conf, RoutingService routingSvc)
			throws InvalidAlgorithmParameterException {
		// The configuration must be a CresendoConfiguration or the cast fails. Aggressive joining
		// mode is rejected here, before any Cresendo instance is built.
		boolean aggressiveJoiningMode = ((CresendoConfiguration) conf).getAggressiveJoiningMode();
		if(aggressiveJoiningMode){
			throw new NotImplementedException("Not yet implemented aggressive mode");
		}
		RoutingAlgorithm algo = new Cresendo(conf, routingSvc);
		return algo;
	}

}
