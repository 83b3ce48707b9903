// Stand-in for Overlay Weaver's ow.routing.RoutingAlgorithm, which no registry serves: the
// routing table of a node, which names the root candidates of a key. joinDomain is the project's
// own addition to the routing layer (used by its hierarchical algorithm).
package ow.routing;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.MessagingAddress;

public interface RoutingAlgorithm {
	RoutingAlgorithmConfiguration getConfiguration();

	/** The nodes this node knows that are responsible for the target, closest first. */
	IDAddressPair[] rootCandidates(ID target, int maxNumber);

	void join(IDAddressPair[] neighbors);

	default void joinDomain(MessagingAddress[] domainLevelContacts) {
	}

	/** A node was seen alive. */
	void touch(IDAddressPair node);

	/** A node failed or left. */
	void forget(IDAddressPair node);

	/** All nodes in the routing table. */
	IDAddressPair[] knownNodes();

	void prepareHandlers();

	void stop();

	void suspend();

	void resume();

	String getRoutingTableString();

	String getRoutingTableHTMLString();
}
