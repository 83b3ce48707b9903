// Stand-in for Overlay Weaver's ow.routing.CallbackOnRoute, which no registry serves: code a
// DHT registers with its routing service, run on the root node of a routed key.
package ow.routing;

import java.io.Serializable;

import ow.id.ID;
import ow.id.IDAddressPair;

public interface CallbackOnRoute {
	Serializable process(ID target, int tag, Serializable[] args, CallbackResultFilter filter,
		IDAddressPair lastHop, boolean onRootNode);
}
