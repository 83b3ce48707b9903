// Stand-in for Overlay Weaver's ow.dht.impl.StandardDHTImpl (releases before 0.8.8), which no
// registry serves. A node of the DHT: its routing service listens on this machine; put sends
// the value to the root node of the key, which keeps it in memory until its time-to-live ends;
// get runs the callbacks on route on the root and returns its values. A joining node asks its
// successor for the keys it is now responsible for (REQ_TRANSFER, answered with PUT_VALUEINFO).
package ow.dht.impl;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.dht.ByteArray;
import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.ValueInfo;
import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;
import ow.messaging.MessageReceiver;
import ow.messaging.MessageSender;
import ow.messaging.MessagingAddress;
import ow.messaging.MessagingConfiguration;
import ow.messaging.MessagingProvider;
import ow.messaging.Signature;
import ow.messaging.Tag;
import ow.messaging.util.MessagingUtility;
import ow.routing.CallbackOnRoute;
import ow.routing.CallbackResultFilter;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingAlgorithmProvider;
import ow.routing.RoutingService;
import ow.routing.RoutingServiceConfiguration;
import ow.routing.chord.ChordProvider;

public class StandardDHTImpl implements DHT {
	private static final Logger dhtLogger = Logger.getLogger("dht");
	private static final int MAX_RETRIES = 3;

	protected DHTConfiguration config;
	protected RoutingServiceConfiguration svcConfig;
	protected MessagingConfiguration msgConfig;
	protected RoutingService routingSvc;
	protected MessageSender sender;

	/** key -> values held by this node */
	private final Map<ID, Set<ValueInfo>> globalDirectory = new ConcurrentHashMap<ID, Set<ValueInfo>>();
	private volatile ID lastKey;
	private MessagingAddress statCollectorAddress;

	public StandardDHTImpl(DHTConfiguration config, ID selfID) throws Exception {
		this(Signature.getAllAcceptingApplicationID(), Signature.getAllAcceptingApplicationVersion(), config, selfID);
	}

	/**
	 * applicationID and applicationVersion are never read in this stub, unlike Overlay Weaver,
	 * which builds a message signature from them so that a node ignores messages of other
	 * applications.
	 */
	public StandardDHTImpl(short applicationID, short applicationVersion, DHTConfiguration config, ID selfID)
		throws Exception {
		this.config = config;
		this.msgConfig = new MessagingConfiguration();
		this.svcConfig = new RoutingServiceConfiguration();
		svcConfig.setRoutingStyle(config.getRoutingStyle());
		RoutingAlgorithmProvider algoProvider = getRoutingAlgorithm(config);
		getAlgorithmID(config);
		RoutingAlgorithmConfiguration algoConfig = algoProvider.getDefaultConfiguration();
		MessagingProvider provider = new MessagingProvider(config.getMessagingTransport());
		String host = config.getSelfAddress() != null ? config.getSelfAddress() : "localhost";
		int port = config.getSelfPort() > 0 ? config.getSelfPort() : config.getContactPort();
		MessageReceiver receiver = provider.getReceiver(msgConfig, host, port, config.getSelfPortRange());
		if (selfID == null) {
			selfID = ID.getSHA1BasedID((host + ":" + receiver.getSelfAddress().getPort()).getBytes("UTF-8"),
				algoConfig.getIDSizeInByte());
		}
		init(new RoutingService(svcConfig, provider, receiver, selfID, algoProvider, algoConfig));
	}

	public StandardDHTImpl(DHTConfiguration config, RoutingService routingSvc) throws Exception {
		this.config = config;
		this.svcConfig = routingSvc.getConfiguration();
		this.msgConfig = routingSvc.getMessagingConfiguration();
		init(routingSvc);
	}

	private void init(RoutingService svc) {
		this.routingSvc = svc;
		this.sender = svc.getMessageSender();
		prepareHandlers(svc);
		prepareCallbacks(svc);
		dhtLogger.info("DHT node " + svc.getSelfIDAddressPair() + " started");
	}

	/** The provider of the configuration's routing algorithm. */
	protected RoutingAlgorithmProvider getRoutingAlgorithm(DHTConfiguration config) throws NoSuchProviderException {
		if ("Chord".equals(config.getRoutingAlgorithm()))
			return new ChordProvider();
		throw new NoSuchProviderException("No such routing algorithm: " + config.getRoutingAlgorithm());
	}

	protected byte getAlgorithmID(DHTConfiguration config) throws NoSuchProviderException {
		getRoutingAlgorithm(config);
		return 0;
	}

	/** The callback that answers a routed get with the root's values. */
	protected CallbackOnRoute newDefaultCallbackOnRoute() {
		return new CallbackOnRoute() {
			public Serializable process(ID target, int tag, Serializable[] args, CallbackResultFilter filter,
				IDAddressPair lastHop, boolean onRootNode) {
				Set values = getValueLocally((ID) args[0]);
				return (Serializable) (filter != null && values != null ? filter.filter(values) : values);
			}
		};
	}

	protected void prepareCallbacks(RoutingService routingSvc) {
		routingSvc.addCallbackOnRoute(newDefaultCallbackOnRoute());
	}

	protected void prepareHandlers(RoutingService routingSvc) {
		MessageHandler handler = new PutMessageHandler(this, routingSvc);
		routingSvc.addMessageHandler(Tag.PUT.getNumber(), handler);
		routingSvc.addMessageHandler(Tag.PUT_REPLICAS.getNumber(), handler);
		routingSvc.addMessageHandler(Tag.PUT_VALUEINFO.getNumber(), new PutValueInfoMessageHandler(this, routingSvc));
		handler = new RemoveMessageHandler(this, routingSvc);
		routingSvc.addMessageHandler(Tag.REMOVE.getNumber(), handler);
		routingSvc.addMessageHandler(Tag.REMOVE_REPLICAS.getNumber(), handler);
		routingSvc.addMessageHandler(Tag.REQ_TRANSFER.getNumber(), new MessageHandler() {
			public Message process(Message msg) {
				Map valueMap = getValueLocallyToBeTransferredTo(msg.getSource().getID());
				try {
					sender.send(msg.getSource().getAddress(),
						DHTMessageFactory.getPutValueInfoMessage(getSelfIDAddressPair(), valueMap));
				} catch (IOException e) {
					dhtLogger.log(Level.WARNING, "failed to send a PUT_VALUEINFO msg: " + msg.getSource());
				}
				return null;
			}
		});
	}

	// joining

	public MessagingAddress joinOverlay(String hostAndPort) throws Exception {
		MessagingUtility.HostAndPort hp = MessagingUtility.parseHostnameAndPort(hostAndPort, config.getContactPort());
		return joinOverlay(hp.getHostName(), hp.getPort());
	}

	/** Joins through host:port; a host given as "host:port" brings its own port. */
	public MessagingAddress joinOverlay(String host, int port) throws Exception {
		if (host.indexOf(':') >= 0)
			return joinOverlay(host);
		MessagingAddress contact = routingSvc.getMessagingProvider().getMessagingAddress(host, port);
		routingSvc.join(contact);
		IDAddressPair self = getSelfIDAddressPair();
		ID next = ID.getID(self.getID().toBigInteger().add(BigInteger.ONE), self.getID().getSize());
		IDAddressPair succ = routingSvc.getRoutingAlgorithm().rootCandidates(next, 1)[0];
		if (!succ.equals(self))
			sender.send(succ.getAddress(), new Message(self, Tag.REQ_TRANSFER.getNumber()));
		return contact;
	}

	// put, get, remove

	public Set put(ID key, Serializable value) throws Exception {
		return put(key, value, config.getDefaultTTL());
	}

	public Set put(ID key, Serializable value, long ttl) throws Exception {
		return put(key, value, ttl, null);
	}

	public Set put(ID key, Serializable value, long ttl, ByteArray hashedSecret) throws Exception {
		Message reply = requestRoot(key, new Message(getSelfIDAddressPair(), Tag.PUT.getNumber(), key,
			new Serializable[] {value}, Long.valueOf(ttl), hashedSecret));
		return reply == null ? null : (Set) reply.getContents()[0];
	}

	public Set get(ID key) {
		lastKey = key;
		Serializable[] container = new Serializable[1];
		routingSvc.invokeCallbacksOnRoute(key, config.getNumTimesGets() + config.getNumSpareRootCandidates(),
			container, null, Tag.GET.getNumber(), new Serializable[] {key});
		return (Set) container[0];
	}

	public Set get(ID key, Serializable params) {
		return get(key);
	}

	public Set remove(ID key, Serializable[] values, ByteArray hashedSecret) throws Exception {
		Message reply = requestRoot(key, new Message(getSelfIDAddressPair(), Tag.REMOVE.getNumber(), key, values,
			hashedSecret));
		return reply == null ? null : (Set) reply.getContents()[0];
	}

	/** Sends the request to the root of the key; an unreachable root is forgotten and routing redone. */
	private Message requestRoot(ID key, Message request) throws IOException {
		lastKey = key;
		IOException last = null;
		for (int i = 0; i < MAX_RETRIES; i++) {
			IDAddressPair root = routingSvc.routeToRootNode(key, 1).getRootCandidates()[0];
			try {
				return sender.sendAndReceive(root.getAddress(), request);
			} catch (IOException e) {
				last = e;
				routingSvc.getRoutingAlgorithm().forget(root);
			}
		}
		throw last;
	}

	// local store

	/** Stores the values locally; returns the values held for the key before. */
	protected Set<ValueInfo> putLocally(ID key, Serializable[] values, long ttl, ByteArray hashedSecret) {
		if (ttl <= 0)
			ttl = config.getDefaultTTL();
		if (ttl > config.getMaximumTTL())
			ttl = config.getMaximumTTL();
		Set<ValueInfo> before = getValueLocally(key);
		Set<ValueInfo> set = globalDirectory.computeIfAbsent(key, k -> new HashSet<ValueInfo>());
		synchronized (set) {
			for (Serializable v : values) {
				ValueInfo vi = new ValueInfo(v, ttl, hashedSecret);
				set.remove(vi);
				set.add(vi);
			}
		}
		return before != null ? before : new HashSet<ValueInfo>();
	}

	/** The live values this node holds for the key, or null when it holds none. */
	public Set getValueLocally(ID key) {
		Set<ValueInfo> set = globalDirectory.get(key);
		if (set == null)
			return null;
		synchronized (set) {
			long now = System.currentTimeMillis();
			set.removeIf(v -> v.isExpired(now));
			if (set.isEmpty()) {
				globalDirectory.remove(key);
				return null;
			}
			return new HashSet<ValueInfo>(set);
		}
	}

	public Set getLocalKeys() {
		Set<ID> keys = new HashSet<ID>();
		for (ID k : globalDirectory.keySet())
			if (getValueLocally(k) != null)
				keys.add(k);
		return keys;
	}

	/** Takes out the values of the keys whose root is now the given node. */
	protected Map getValueLocallyToBeTransferredTo(ID newNode) {
		Map<ID, Set<ValueInfo>> result = new HashMap<ID, Set<ValueInfo>>();
		for (Iterator<ID> it = globalDirectory.keySet().iterator(); it.hasNext();) {
			ID k = it.next();
			IDAddressPair root = routingSvc.getRoutingAlgorithm().rootCandidates(k, 1)[0];
			if (root.getID().equals(newNode)) {
				Set values = getValueLocally(k);
				if (values != null)
					result.put(k, values);
				it.remove();
			}
		}
		return result;
	}

	// status

	public IDAddressPair getSelfIDAddressPair() {
		return routingSvc.getSelfIDAddressPair();
	}

	public DHTConfiguration getConfiguration() {
		return config;
	}

	public RoutingAlgorithmConfiguration getRoutingAlgorithmConfiguration() {
		return routingSvc.getRoutingAlgorithm().getConfiguration();
	}

	public RoutingService getRoutingService() {
		return routingSvc;
	}

	/**
	 * This stub only stores the address and reports no message to it, unlike Overlay Weaver, where
	 * nodes report their messages to the statistics collector.
	 */
	public void setStatCollectorAddress(String host, int port) throws UnknownHostException {
		statCollectorAddress = routingSvc.getMessagingProvider().getMessagingAddress(host, port);
	}

	public String getRoutingTableString() {
		return routingSvc.getRoutingAlgorithm().getRoutingTableString();
	}

	public String getLastKeyString() {
		return lastKey == null ? "null" : lastKey.toString();
	}

	public void clearRoutingTable() {
		for (IDAddressPair n : routingSvc.getRoutingAlgorithm().knownNodes())
			routingSvc.getRoutingAlgorithm().forget(n);
	}

	public void suspend() {
		routingSvc.suspend();
	}

	public void resume() {
		routingSvc.resume();
	}

	public void stop() {
		routingSvc.stop();
	}

	// handlers

	/** Stores the values of a PUT: contents key, values, ttl, hashed secret. */
	public static class PutMessageHandler implements MessageHandler {
		protected final StandardDHTImpl dht;
		protected final RoutingService routingSvc;

		public PutMessageHandler(StandardDHTImpl dht, RoutingService routingSvc) {
			this.dht = dht;
			this.routingSvc = routingSvc;
		}

		public Message process(Message msg) {
			Serializable[] c = msg.getContents();
			Set before = dht.putLocally((ID) c[0], (Serializable[]) c[1], (Long) c[2], (ByteArray) c[3]);
			return DHTMessageFactory.getDHTReplyMessage(dht.getSelfIDAddressPair(), before);
		}
	}

	/** Stores the key/values map of a PUT_VALUEINFO (values handed over by another node). */
	public static class PutValueInfoMessageHandler implements MessageHandler {
		protected final StandardDHTImpl dht;
		protected final RoutingService routingSvc;

		public PutValueInfoMessageHandler(StandardDHTImpl dht, RoutingService routingSvc) {
			this.dht = dht;
			this.routingSvc = routingSvc;
		}

		public Message process(Message msg) {
			Map map = (Map) msg.getContents()[0];
			if (map != null) {
				for (Object o : map.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					for (Object v : (Set) e.getValue()) {
						ValueInfo vi = (ValueInfo) v;
						long ttl = vi.getExpiringTime() - System.currentTimeMillis();
						if (ttl > 0)
							dht.putLocally((ID) e.getKey(), new Serializable[] {vi.getValue()}, ttl, vi.getHashedSecret());
					}
				}
			}
			return null;
		}
	}

	/** Removes values of a REMOVE: contents key, values (all when null), hashed secret. */
	public static class RemoveMessageHandler implements MessageHandler {
		protected final StandardDHTImpl dht;
		protected final RoutingService routingSvc;

		public RemoveMessageHandler(StandardDHTImpl dht, RoutingService routingSvc) {
			this.dht = dht;
			this.routingSvc = routingSvc;
		}

		public Message process(Message msg) {
			Serializable[] c = msg.getContents();
			ID key = (ID) c[0];
			Serializable[] values = (Serializable[]) c[1];
			ByteArray secret = (ByteArray) c[2];
			Set<ValueInfo> removed = new HashSet<ValueInfo>();
			Set<ValueInfo> set = dht.globalDirectory.get(key);
			if (set != null) {
				synchronized (set) {
					for (Iterator<ValueInfo> it = set.iterator(); it.hasNext();) {
						ValueInfo v = it.next();
						boolean secretOK = secret == null ? v.getHashedSecret() == null : secret.equals(v.getHashedSecret());
						boolean valueOK = values == null;
						for (int i = 0; !valueOK && i < values.length; i++)
							valueOK = values[i].equals(v.getValue());
						if (secretOK && valueOK) {
							removed.add(v);
							it.remove();
						}
					}
				}
			}
			return DHTMessageFactory.getDHTReplyMessage(dht.getSelfIDAddressPair(), removed);
		}
	}
}
