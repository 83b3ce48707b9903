package uk.ac.ic.doc.automed.p2p.routing;

import java.security.NoSuchProviderException;

import ow.routing.RoutingAlgorithmProvider;
import ow.routing.chord.ChordProvider;

/**
 * The routing algorithms a DHT of this project can run, by name: the overlay's "Chord" and this
 * package's "Cresendo". The algorithm ID of each is its place in the table.
 */
public class RoutingAlgorithmFactory {

	/**
	 * The index in this table is the algorithm ID, so new providers go at the end to keep existing
	 * IDs.
	 */
	private static final RoutingAlgorithmProvider[] PROVIDERS = {
		new ChordProvider(),
		new CresendoProvider()
	};

	public static RoutingAlgorithmProvider getProvider(String algorithmName)
	throws NoSuchProviderException {
		return PROVIDERS[getAlgorithmID(algorithmName)];
	}

	public static byte getAlgorithmID(String algorithmName)
	throws NoSuchProviderException {
		for (int i = 0; i < PROVIDERS.length; i++) {
			if (PROVIDERS[i].getName().equals(algorithmName))
				return (byte) i;
		}
		throw new NoSuchProviderException("No such routing algorithm: " + algorithmName);
	}
}
