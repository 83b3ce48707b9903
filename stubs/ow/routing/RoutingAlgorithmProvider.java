// Stand-in for Overlay Weaver's ow.routing.RoutingAlgorithmProvider, which no registry serves.
package ow.routing;

import java.security.InvalidAlgorithmParameterException;

public interface RoutingAlgorithmProvider {
	String getName();

	RoutingAlgorithmConfiguration getDefaultConfiguration();

	RoutingAlgorithm initializeAlgorithmInstance(RoutingAlgorithmConfiguration conf, RoutingService routingSvc)
		throws InvalidAlgorithmParameterException;
}
