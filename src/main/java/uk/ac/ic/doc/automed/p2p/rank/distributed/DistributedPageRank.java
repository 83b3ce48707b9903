package uk.ac.ic.doc.automed.p2p.rank.distributed;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.MessagingAddress;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.rank.pagerank.GraphReader;
import uk.ac.ic.doc.automed.p2p.rank.pagerank.LinearAlgebraicMethod;
import uk.ac.ic.doc.automed.p2p.rank.pagerank.LinkTuple;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.queue.QueueManager;

/**
 * PageRank over the peers of the DHT. Each graph node belongs to the peer that is the root of its
 * DHT key (SHA-1 of its name); each peer reads the links (source, degree, destinations) of the
 * sources it is the root of. In a round every peer sends each peer one PAGERANK message with the rank its
 * sources pass to that peer's nodes (rank/degree per link), then, once it has the messages of all
 * peers for the round, sets the rank of each of its nodes to (1-c)/N + c * (sum received). A source
 * whose node belongs to another peer passes the rank last known here, which starts at 1/N.
 */
public class DistributedPageRank implements JobHandler {

	public static final String PARAM_ROUND = "pagerank.round";
	public static final String PARAM_CONTRIBUTIONS = "pagerank.contributions";

	private final AutoMedDHTImpl dht;
	private final Map links = new HashMap(); // source -> LinkTuple
	private final Map ranks = new HashMap(); // node -> Double, for the nodes of this peer
	private final Map received = new HashMap(); // round -> List of contribution maps
	private final int numberOfNodes;
	private final double c;
	private int round = 0;

	/**
	 * @param dht	this peer's DHT
	 * @param localGraph	the links whose sources belong to this peer
	 * @param numberOfNodes	the number of nodes of the whole graph
	 */
	public DistributedPageRank(AutoMedDHTImpl dht, GraphReader localGraph, int numberOfNodes) {
		this.dht = dht;
		this.numberOfNodes = numberOfNodes;
		// Uses the same damping factor as the linear-algebraic PageRank.
		this.c = LinearAlgebraicMethod.DAMPENING_FACTOR;
		while (localGraph.hasNext()) {
			LinkTuple lt = localGraph.readNext();
			// There is one tuple per source; a later tuple for the same source replaces the
			// earlier one.
			links.put(lt.getSource(), lt);
		}
		// Received PAGERANK messages reach handleJob through this queue.
		Queue queue = QueueManager.createQueue(this, 1);
		dht.addPageRankReceiverHandler(queue);
	}

	/**
	 * The rank of a node of this peer: 1/N until a round has set it.
	 */
	public synchronized double getRank(String node) {
		Double r = (Double) ranks.get(node);
		// numberOfNodes must be above 0, or the start rank is not finite.
		return r != null ? r.doubleValue() : 1.0 / numberOfNodes;
	}

	/**
	 * The ranks of this peer's nodes after the last round.
	 */
	public synchronized Map getRanks() {
		return new HashMap(ranks);
	}

	/**
	 * Runs one round; waits at most timeout ms for the other peers' messages.
	 * @return whether the messages of all peers arrived
	 */
	public boolean round(long timeout) throws AutoMedException {
		int r;
		Map contributions = new HashMap(); // peer address -> (node -> contribution)
		// The peer list is taken once per round, and the inbox must reach this many messages, this
		// peer's own included.
		IDAddressPair[] peers = getPeers();
		for (int i = 0; i < peers.length; i++)
			contributions.put(peers[i].getAddress(), new HashMap());
		synchronized (this) {
			r = ++round;
			for (Iterator it = links.values().iterator(); it.hasNext();) {
				LinkTuple lt = (LinkTuple) it.next();
				// The degree must be above 0. For example, rank 0.2 and degree 4 pass 0.05 to each
				// destination. The rank used is the one from before this round's update.
				double share = getRank((String) lt.getSource()) / lt.getDegree();
				for (Iterator dit = lt.getDests().iterator(); dit.hasNext();) {
					String dest = (String) dit.next();
					Map m = (Map) contributions.get(getOwner(dest).getAddress());
					if (m == null) {
						m = new HashMap();
						// An owner missing from the peer list still gets its message, but it does
						// not count towards peers.length.
						contributions.put(getOwner(dest).getAddress(), m);
					}
					Double old = (Double) m.get(dest);
					// Links from several sources to the same destination add up.
					m.put(dest, new Double(share + (old != null ? old.doubleValue() : 0)));
				}
			}
		}
		for (Iterator it = contributions.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			MessagingAddress addr = (MessagingAddress) e.getKey();
			RuntimeParameters params = new RuntimeParameters();
			params.setParameter(PARAM_ROUND, new Integer(r));
			params.setParameter(PARAM_CONTRIBUTIONS, e.getValue());
			// Sent outside the lock so that handleJob can store incoming messages meanwhile.
			dht.sendPageRank(addr.getHostname(), addr.getPort(), params);
		}
		long end = System.currentTimeMillis() + timeout;
		synchronized (this) {
			List got;
			while (((got = (List) received.get(new Integer(r))) == null || got.size() < peers.length)
					&& System.currentTimeMillis() < end) {
				try {
					// wait releases the monitor so handleJob can add messages. The loop rechecks
					// the count, so early wakeups and other rounds' messages are harmless.
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the round finishes with whatever has
					// arrived.
					break;
				}
			}
			Map sums = new HashMap();
			if (got != null) {
				for (Iterator it = got.iterator(); it.hasNext();) {
					Map m = (Map) it.next();
					for (Iterator mit = m.entrySet().iterator(); mit.hasNext();) {
						Map.Entry e = (Map.Entry) mit.next();
						Double old = (Double) sums.get(e.getKey());
						sums.put(e.getKey(), new Double(((Double) e.getValue()).doubleValue() + (old != null ? old.doubleValue() : 0)));
					}
				}
			}
			// The updated nodes are those already ranked, those receiving contributions, and this
			// peer's own sources. A node with no incoming link gets (1-c)/N.
			Set nodes = new HashSet(ranks.keySet());
			nodes.addAll(sums.keySet());
			for (Iterator it = links.keySet().iterator(); it.hasNext();) {
				Object n = it.next();
				if (getOwner((String) n).equals(dht.getSelfIDAddressPair()))
					nodes.add(n);
			}
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				Object n = it.next();
				Double s = (Double) sums.get(n);
				// With c = 0.85, N = 4 and a sum of 0.5, the rank is 0.0375 + 0.425 = 0.4625.
				ranks.put(n, new Double((1 - c) / numberOfNodes + c * (s != null ? s.doubleValue() : 0)));
			}
			received.remove(new Integer(r));
			// False on a timeout or interrupt; the ranks are still updated from the partial sums.
			return got != null && got.size() >= peers.length;
		}
	}

	/**
	 * The peer a node belongs to: the root of its key.
	 */
	private IDAddressPair getOwner(String node) {
		try {
			// Every peer must use the same value encoding, or they will disagree on a node's
			// owner.
			ID key = ID.getSHA1BasedID(node.getBytes(dht.getConfiguration().getValueEncoding()));
			// Asks for a single root candidate and takes it as the owner.
			return dht.getRoutingService().getRoutingAlgorithm().rootCandidates(key, 1)[0];
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private IDAddressPair[] getPeers() {
		IDAddressPair[] known = dht.getRoutingService().getRoutingAlgorithm().knownNodes();
		IDAddressPair[] all = new IDAddressPair[known.length + 1];
		System.arraycopy(known, 0, all, 0, known.length);
		// This peer is added to the list so it also sends its own message and expects it back.
		all[known.length] = dht.getSelfIDAddressPair();
		return all;
	}

	/**
	 * Takes a received PAGERANK message into the inbox of its round.
	 */
	public synchronized void handleJob(Job job) {
		RuntimeParameters params = (RuntimeParameters) job.getDetails();
		Integer r = (Integer) params.getParameter(PARAM_ROUND);
		// A message can arrive before this peer starts that round, so the inbox is created on
		// first use.
		List got = (List) received.get(r);
		if (got == null) {
			got = new java.util.ArrayList();
			received.put(r, got);
		}
		got.add(params.getParameter(PARAM_CONTRIBUTIONS));
		// Wakes a round() call waiting for this round's messages.
		notifyAll();
	}

	/**
	 * A PAGERANK message received from a peer, as a job of the receiving queue.
	 */
	public static class PageRankReceiveJob extends Job {
		public PageRankReceiveJob(RuntimeParameters params) {
			super("pagerank", params, DistributedPageRank.class);
		}
	}
}
