// Stand-in for Overlay Weaver's ow.routing.chord.ChordProvider, which no registry serves.
package ow.routing.chord;

import java.security.InvalidAlgorithmParameterException;

import ow.routing.RoutingAlgorithm;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingAlgorithmProvider;
import ow.routing.RoutingService;

public class ChordProvider implements RoutingAlgorithmProvider {
	public String getName() {
		return "Chord";
	}

	public RoutingAlgorithmConfiguration getDefaultConfiguration() {
		return new ChordConfiguration();
	}

	public RoutingAlgorithm initializeAlgorithmInstance(RoutingAlgorithmConfiguration conf, RoutingService routingSvc)
		throws InvalidAlgorithmParameterException {
		return new Chord(conf, routingSvc);
	}
}
