// Stand-in for Overlay Weaver's ow.routing.RoutingResult, which no registry serves: the route a
// key took (its last hop is the root node) and the candidates for the root.
package ow.routing;

import java.io.Serializable;
import java.util.Arrays;

import ow.id.IDAddressPair;

public final class RoutingResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final RoutingHop[] route;
	private final IDAddressPair[] rootCandidates;

	public RoutingResult(RoutingHop[] route, IDAddressPair[] rootCandidates) {
		this.route = route;
		this.rootCandidates = rootCandidates;
	}

	public RoutingHop[] getRoute() {
		return route;
	}

	public IDAddressPair[] getRootCandidates() {
		return rootCandidates;
	}

	public String toString() {
		return "route " + Arrays.toString(route) + ", root candidates " + Arrays.toString(rootCandidates);
	}
}
