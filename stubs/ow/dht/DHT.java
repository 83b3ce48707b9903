// Stand-in for Overlay Weaver's ow.dht.DHT (releases before 0.10, with the project's get taking
// parameters), which no registry serves: the members the project and the shell call.
package ow.dht;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Set;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.MessagingAddress;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingService;

public interface DHT {
	/** Joins the overlay through "host:port" (or host and the contact port). */
	MessagingAddress joinOverlay(String hostAndPort) throws Exception;

	MessagingAddress joinOverlay(String host, int port) throws Exception;

	/** Stores the value on the root of the key; returns the values held there before. */
	Set put(ID key, Serializable value) throws Exception;

	Set put(ID key, Serializable value, long ttl) throws Exception;

	Set put(ID key, Serializable value, long ttl, ByteArray hashedSecret) throws Exception;

	/** The values (ValueInfo) the root of the key holds, or null. */
	Set get(ID key);

	Set get(ID key, Serializable params);

	/** Removes the given values (all when null) stored with the secret; returns those removed. */
	Set remove(ID key, Serializable[] values, ByteArray hashedSecret) throws Exception;

	/** The keys this node holds. */
	Set getLocalKeys();

	Set getValueLocally(ID key);

	IDAddressPair getSelfIDAddressPair();

	DHTConfiguration getConfiguration();

	RoutingAlgorithmConfiguration getRoutingAlgorithmConfiguration();

	RoutingService getRoutingService();

	void setStatCollectorAddress(String host, int port) throws UnknownHostException;

	String getRoutingTableString();

	String getLastKeyString();

	void clearRoutingTable();

	void suspend();

	void resume();

	void stop();
}
