// Stand-in for Overlay Weaver's ow.routing.RoutingHop, which no registry serves: one node of a
// route and when it was reached.
package ow.routing;

import java.io.Serializable;

import ow.id.IDAddressPair;

public final class RoutingHop implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IDAddressPair node;
	private final long time;

	private RoutingHop(IDAddressPair node, long time) {
		this.node = node;
		this.time = time;
	}

	public static RoutingHop newInstance(IDAddressPair node) {
		return new RoutingHop(node, System.currentTimeMillis());
	}

	public IDAddressPair getIDAddressPair() {
		return node;
	}

	public long getTime() {
		return time;
	}

	public String toString() {
		return String.valueOf(node);
	}
}
