// Stand-in for Overlay Weaver's ow.routing.RoutingService (its routing drivers), which no
// registry serves. Each node has a TCP receiver on this machine. A key is routed to its root
// node, the successor of the key on the ring of known nodes: the request goes to the node this
// node's routing table names, and a node that knows a closer root passes it on (at most
// MAX_HOPS times). The callbacks on route run on the root and its result comes back. A node
// that cannot be reached is dropped from the routing table and the route is tried again.
package ow.routing;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;
import ow.messaging.MessageReceiver;
import ow.messaging.MessageSender;
import ow.messaging.MessagingConfiguration;
import ow.messaging.MessagingAddress;
import ow.messaging.MessagingProvider;
import ow.messaging.Tag;

public class RoutingService {
	private static final Logger logger = Logger.getLogger("routing");
	private static final int MAX_HOPS = 8;
	private static final int MAX_RETRIES = 3;

	private final RoutingServiceConfiguration config;
	private final MessagingProvider provider;
	private final MessageReceiver receiver;
	private final IDAddressPair self;
	private final RoutingAlgorithm algorithm;
	private final List<CallbackOnRoute> callbacks = new CopyOnWriteArrayList<CallbackOnRoute>();

	public RoutingService(RoutingServiceConfiguration config, MessagingProvider provider, MessageReceiver receiver,
		ID selfID, RoutingAlgorithmProvider algoProvider, RoutingAlgorithmConfiguration algoConfig)
		throws InvalidAlgorithmParameterException {
		this.config = config;
		this.provider = provider;
		this.receiver = receiver;
		this.self = IDAddressPair.getIDAddressPair(selfID, receiver.getSelfAddress());
		receiver.addHandler(Tag.ROUTE_INVOKE.getNumber(), new MessageHandler() {
			public Message process(Message msg) {
				return processRouteInvoke(msg);
			}
		});
		this.algorithm = algoProvider.initializeAlgorithmInstance(algoConfig, this);
		algorithm.prepareHandlers();
	}

	public RoutingServiceConfiguration getConfiguration() {
		return config;
	}

	public IDAddressPair getSelfIDAddressPair() {
		return self;
	}

	public RoutingAlgorithm getRoutingAlgorithm() {
		return algorithm;
	}

	public MessagingProvider getMessagingProvider() {
		return provider;
	}

	public MessagingConfiguration getMessagingConfiguration() {
		return receiver.getConfiguration();
	}

	public MessageSender getMessageSender() {
		return receiver.getSender();
	}

	public void addMessageHandler(int tag, MessageHandler handler) {
		receiver.addHandler(tag, handler);
	}

	public void addCallbackOnRoute(CallbackOnRoute callback) {
		callbacks.add(callback);
	}

	/** Joins the overlay through the node at the contact address. */
	public RoutingResult join(MessagingAddress contact) throws IOException {
		Message reply = getMessageSender().sendAndReceive(contact,
			new Message(self, Tag.REQ_CONNECT.getNumber(), self, Boolean.FALSE));
		if (reply == null || reply.getTag() != Tag.REP_CONNECT.getNumber())
			throw new IOException("no connect reply from " + contact);
		IDAddressPair[] members = (IDAddressPair[]) reply.getContents()[1];
		algorithm.join(members);
		return routeToRootNode(self.getID(), 1);
	}

	public void joinDomain(MessagingAddress[] domainLevelContacts) {
		algorithm.joinDomain(domainLevelContacts);
	}

	public RoutingResult routeToRootNode(ID target, int numRootCandidates) {
		return route(target, numRootCandidates, false, null, -1, null);
	}

	public RoutingResult invokeCallbacksOnRoute(ID target, int numRootCandidates, Serializable[] resultContainer,
		CallbackResultFilter filter, int tag, Serializable[] args) {
		return route(target, numRootCandidates, true, resultContainer, tag, new Serializable[] {args, filter});
	}

	private RoutingResult route(ID target, int numRoots, boolean invoke, Serializable[] resultContainer, int tag,
		Serializable[] argsAndFilter) {
		for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
			// The root comes from this node's own routing table in one step and the request goes
			// straight to candidates[0]; this RoutingAlgorithm offers no next-hop query, unlike
			// Overlay Weaver's routing drivers, which reach the root hop by hop through each
			// node's next-hop candidates.
			IDAddressPair[] candidates = algorithm.rootCandidates(target, Math.max(1, numRoots));
			IDAddressPair root = candidates[0];
			List<IDAddressPair> hops = new ArrayList<IDAddressPair>();
			hops.add(self);
			Serializable result;
			if (root.equals(self)) {
				result = invoke ? invokeCallbacks(target, tag, argsAndFilter, self) : null;
			} else {
				Message req = new Message(self, Tag.ROUTE_INVOKE.getNumber(), target, Boolean.valueOf(invoke),
					Integer.valueOf(tag), argsAndFilter, new IDAddressPair[] {self});
				Message reply;
				try {
					reply = getMessageSender().sendAndReceive(root.getAddress(), req);
				} catch (IOException e) {
					logger.log(Level.WARNING, self + ": root candidate " + root + " failed: " + e);
					algorithm.forget(root);
					continue;
				}
				if (reply == null) {
					algorithm.forget(root);
					continue;
				}
				result = reply.getContents()[0];
				IDAddressPair[] remoteHops = (IDAddressPair[]) reply.getContents()[1];
				hops.addAll(Arrays.asList(remoteHops).subList(1, remoteHops.length));
				for (IDAddressPair h : remoteHops)
					if (!h.equals(self))
						algorithm.touch(h);
			}
			if (resultContainer != null && resultContainer.length > 0)
				resultContainer[0] = result;
			RoutingHop[] route = new RoutingHop[hops.size()];
			for (int i = 0; i < route.length; i++)
				route[i] = RoutingHop.newInstance(hops.get(i));
			IDAddressPair last = hops.get(hops.size() - 1);
			IDAddressPair[] roots = algorithm.rootCandidates(target, Math.max(1, numRoots));
			if (!roots[0].equals(last)) {
				List<IDAddressPair> r = new ArrayList<IDAddressPair>(Arrays.asList(roots));
				r.remove(last);
				r.add(0, last);
				roots = r.subList(0, roots.length).toArray(new IDAddressPair[0]);
			}
			return new RoutingResult(route, roots);
		}
		logger.log(Level.WARNING, self + ": routing " + target + " failed; this node is taken as the root");
		if (invoke && resultContainer != null && resultContainer.length > 0)
			resultContainer[0] = invokeCallbacks(target, tag, argsAndFilter, self);
		return new RoutingResult(new RoutingHop[] {RoutingHop.newInstance(self)}, new IDAddressPair[] {self});
	}

	private Serializable invokeCallbacks(ID target, int tag, Serializable[] argsAndFilter, IDAddressPair lastHop) {
		Serializable[] args = (Serializable[]) argsAndFilter[0];
		CallbackResultFilter filter = (CallbackResultFilter) argsAndFilter[1];
		Serializable result = null;
		for (CallbackOnRoute cb : callbacks) {
			Serializable r = cb.process(target, tag, args, filter, lastHop, true);
			if (r != null)
				result = r;
		}
		return result;
	}

	/** On a node a routed request reached: pass it on to a closer root, or run the callbacks. */
	private Message processRouteInvoke(Message msg) {
		Serializable[] c = msg.getContents();
		ID target = (ID) c[0];
		boolean invoke = (Boolean) c[1];
		int tag = (Integer) c[2];
		Serializable[] argsAndFilter = (Serializable[]) c[3];
		IDAddressPair[] hops = (IDAddressPair[]) c[4];
		algorithm.touch(msg.getSource());
		IDAddressPair[] path = Arrays.copyOf(hops, hops.length + 1);
		path[hops.length] = self;
		IDAddressPair root = algorithm.rootCandidates(target, 1)[0];
		if (!root.equals(self) && path.length < MAX_HOPS) {
			try {
				Message reply = getMessageSender().sendAndReceive(root.getAddress(),
					new Message(self, Tag.ROUTE_INVOKE.getNumber(), target, c[1], c[2], argsAndFilter, path));
				if (reply != null)
					return reply;
			} catch (IOException e) {
				algorithm.forget(root);
			}
		}
		Serializable result = invoke ? invokeCallbacks(target, tag, argsAndFilter, hops[hops.length - 1]) : null;
		return new Message(self, Tag.ROUTE_REPLY.getNumber(), result, path);
	}

	public void stop() {
		algorithm.stop();
		receiver.stop();
	}

	public void suspend() {
		algorithm.suspend();
	}

	public void resume() {
		algorithm.resume();
	}
}
