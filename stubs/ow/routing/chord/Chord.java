// Stand-in for Overlay Weaver's ow.routing.chord.Chord, which no registry serves: the plain
// Chord algorithm of AbstractChord.
package ow.routing.chord;

import java.security.InvalidAlgorithmParameterException;

import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingService;

public class Chord extends AbstractChord {
	public Chord(RoutingAlgorithmConfiguration config, RoutingService routingSvc)
		throws InvalidAlgorithmParameterException {
		super(config, routingSvc);
	}
}
