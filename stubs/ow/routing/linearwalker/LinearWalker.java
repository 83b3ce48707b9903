// Stand-in for Overlay Weaver's ow.routing.linearwalker.LinearWalker, which no registry serves:
// a ring of nodes with a successor list. The root of a key is its successor on the ring. Nodes
// connect to each other with REQ_CONNECT, which answers with the receiver's predecessor and the
// nodes it knows; the stabilizer does so with the successor now and then, so membership spreads.
package ow.routing.linearwalker;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;
import ow.messaging.MessagingAddress;
import ow.messaging.Tag;
import ow.routing.RoutingAlgorithm;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingService;
import ow.util.ClockJumpAwareSystem;
import ow.util.HTMLUtil;
import ow.util.Timer;

public class LinearWalker implements RoutingAlgorithm {
	protected final Logger logger = Logger.getLogger("routing");

	private final LinearWalkerConfiguration lwConfig;
	protected RoutingService runtime;
	protected IDAddressPair selfIDAddress;
	protected int idSizeInBit;
	protected SuccessorList successorList;
	protected IDAddressPair predecessor;
	protected volatile boolean stopped = false;
	protected volatile boolean suspended = true;
	protected Thread stabilizerThread;
	protected MessagingAddress[] domainLevelContacts;

	/** Orders nodes by how closely they precede this node: the immediate predecessor first. */
	protected Comparator<IDAddressPair> towardSelfComparator;

	protected LinearWalker(RoutingAlgorithmConfiguration config, RoutingService routingSvc)
		throws InvalidAlgorithmParameterException {
		if (!(config instanceof LinearWalkerConfiguration))
			throw new InvalidAlgorithmParameterException("The given config is not a LinearWalkerConfiguration.");
		this.lwConfig = (LinearWalkerConfiguration) config;
		this.runtime = routingSvc;
		this.selfIDAddress = routingSvc.getSelfIDAddressPair();
		this.idSizeInBit = config.getIDSizeInByte() * 8;
		this.successorList = new SuccessorList(selfIDAddress, idSizeInBit);
		final BigInteger ring = BigInteger.ONE.shiftLeft(idSizeInBit);
		final BigInteger s = selfIDAddress.getID().toBigInteger();
		this.towardSelfComparator = new Comparator<IDAddressPair>() {
			public int compare(IDAddressPair a, IDAddressPair b) {
				if (a == null || b == null)
					return a == null ? (b == null ? 0 : 1) : -1;
				return s.subtract(a.getID().toBigInteger()).mod(ring)
					.compareTo(s.subtract(b.getID().toBigInteger()).mod(ring));
			}
		};
	}

	public RoutingAlgorithmConfiguration getConfiguration() {
		return lwConfig;
	}

	/**
	 * Roots come from sorting the whole successor list plus this node by clockwise distance from
	 * the target, so the first candidate is the first known node at or after the key: on a ring of
	 * 2^8 with target 200 and nodes 10, 190 and 210, the distances are 66, 246 and 10, giving 210,
	 * 10, 190. AbstractChord inherits this unchanged, so its finger table takes no part in
	 * routing, unlike Chord, whose lookups go through the closest preceding finger.
	 */
	public IDAddressPair[] rootCandidates(ID target, int maxNumber) {
		final BigInteger ring = BigInteger.ONE.shiftLeft(idSizeInBit);
		final BigInteger t = target.toBigInteger();
		List<IDAddressPair> all = successorList.toList();
		all.add(selfIDAddress);
		all.sort((a, b) -> a.getID().toBigInteger().subtract(t).mod(ring)
			.compareTo(b.getID().toBigInteger().subtract(t).mod(ring)));
		return all.subList(0, Math.min(maxNumber, all.size())).toArray(new IDAddressPair[0]);
	}

	public IDAddressPair[] knownNodes() {
		return successorList.toArray();
	}

	public void touch(IDAddressPair node) {
		if (successorList.add(node))
			updatePredecessorField();
	}

	public void forget(IDAddressPair node) {
		successorList.remove(node);
		updatePredecessorField();
	}

	private synchronized void updatePredecessorField() {
		predecessor = successorList.last();
	}

	/** Connects to the given nodes, which then know this node, and starts stabilizing. */
	public void join(IDAddressPair[] neighbors) {
		successorList.addAll(neighbors);
		for (IDAddressPair n : neighbors) {
			if (n.equals(selfIDAddress))
				continue;
			try {
				connectToSuccessor(n, false);
			} catch (IOException e) {
				logger.log(Level.WARNING, "failed to connect to " + n, e);
			}
		}
		resume();
	}

	public void joinDomain(MessagingAddress[] contacts) {
		this.domainLevelContacts = contacts;
	}

	/**
	 * Connects to the given node (the successor when null). Returns whether the successor
	 * changed.
	 */
	protected boolean connectToSuccessorList(IDAddressPair node) throws IOException {
		IDAddressPair before = successorList.first();
		if (node == null)
			node = before;
		if (node == null)
			return false;
		connectToSuccessor(node, false);
		IDAddressPair after = successorList.first();
		return after != null && !after.equals(before);
	}

	/**
	 * Tells the node about this one, learns the nodes it knows and returns its predecessor. A
	 * node that cannot be reached is forgotten.
	 */
	protected IDAddressPair connectToSuccessor(IDAddressPair node, boolean forceSuccToSetPred) throws IOException {
		Message reply;
		try {
			reply = runtime.getMessageSender().sendAndReceive(node.getAddress(),
				new Message(selfIDAddress, Tag.REQ_CONNECT.getNumber(), selfIDAddress, Boolean.valueOf(forceSuccToSetPred)));
		} catch (IOException e) {
			forget(node);
			throw e;
		}
		if (reply == null || reply.getTag() != Tag.REP_CONNECT.getNumber())
			throw new IOException("no connect reply from " + node);
		touch(reply.getSource());
		for (IDAddressPair n : (IDAddressPair[]) reply.getContents()[1])
			touch(n);
		return (IDAddressPair) reply.getContents()[0];
	}

	/** Checks that the predecessor is alive; a dead one is forgotten. */
	protected void updatePredecessor() {
		IDAddressPair pred = predecessor;
		if (pred == null)
			return;
		try {
			connectToSuccessor(pred, false);
		} catch (IOException e) {
			logger.log(Level.INFO, "predecessor " + pred + " is gone");
		}
	}

	public void prepareHandlers() {
		prepareHandlers(true);
	}

	protected void prepareHandlers(boolean connectHandler) {
		if (connectHandler)
			runtime.addMessageHandler(Tag.REQ_CONNECT.getNumber(), new ReqConnectMessageHandler());
		runtime.addMessageHandler(Tag.REQ_LEAVE.getNumber(), new MessageHandler() {
			public Message process(Message msg) {
				forget(msg.getSource());
				return null;
			}
		});
	}

	/** Answers REQ_CONNECT: records the sender, replies with the predecessor and the known nodes. */
	protected class ReqConnectMessageHandler implements MessageHandler {
		protected ReqConnectMessageHandler() {
		}

		public Message process(Message msg) {
			IDAddressPair sender = (IDAddressPair) msg.getContents()[0];
			touch(sender);
			List<IDAddressPair> members = new ArrayList<IDAddressPair>(successorList.toList());
			members.add(selfIDAddress);
			return new Message(selfIDAddress, Tag.REP_CONNECT.getNumber(), predecessor,
				members.toArray(new IDAddressPair[0]));
		}
	}

	protected synchronized void startStabilizer() {
		Runnable r = new Stabilizer();
		if (lwConfig.getUseTimerInsteadOfThread()) {
			Timer.getSingletonTimer().schedule(r, System.currentTimeMillis(), true);
		} else if (stabilizerThread == null) {
			stabilizerThread = new Thread(r);
			stabilizerThread.setName("Stabilizer on " + selfIDAddress.getAddress());
			stabilizerThread.setDaemon(true);
			stabilizerThread.start();
		}
	}

	protected synchronized void stopStabilizer() {
		if (stabilizerThread != null) {
			stabilizerThread.interrupt();
			stabilizerThread = null;
		}
	}

	public synchronized void stop() {
		stopped = true;
		stopStabilizer();
		Message leave = new Message(selfIDAddress, Tag.REQ_LEAVE.getNumber());
		for (IDAddressPair n : successorList.toArray()) {
			try {
				runtime.getMessageSender().sendAndReceive(n.getAddress(), leave);
			} catch (IOException e) {
			}
		}
	}

	public synchronized void suspend() {
		suspended = true;
		stopStabilizer();
	}

	public synchronized void resume() {
		suspended = false;
		startStabilizer();
	}

	public String getRoutingTableString() {
		StringBuilder sb = new StringBuilder();
		sb.append("successor list: [");
		for (IDAddressPair n : successorList.toArray())
			sb.append("\n ").append(n);
		sb.append("\n]\npredecessor:\n ").append(predecessor);
		return sb.toString();
	}

	public String getRoutingTableHTMLString() {
		StringBuilder sb = new StringBuilder("<h4>Successor List</h4>\n<table>\n");
		for (IDAddressPair n : successorList.toArray()) {
			String url = HTMLUtil.convertMessagingAddressToURL(n.getAddress());
			sb.append("<tr><td><a href=\"").append(url).append("\">").append(HTMLUtil.stringInHTML(url))
				.append("</a></td><td>").append(HTMLUtil.stringInHTML(n.getID().toString())).append("</td></tr>\n");
		}
		sb.append("</table>\n<h4>Predecessor</h4>\n")
			.append(HTMLUtil.stringInHTML(String.valueOf(predecessor))).append("\n");
		return sb.toString();
	}

	/** Connects to the successor now and then, and checks the predecessor every few rounds. */
	protected class Stabilizer implements Runnable {
		protected int updatePredecessorFreq;

		protected Stabilizer() {
			updatePredecessorFreq = lwConfig.getUpdatePredecessorFreq();
		}

		public void run() {
			try {
				while (true) {
					if (stopped || suspended)
						return;
					boolean changed = false;
					try {
						changed = connectToSuccessorList(null);
					} catch (IOException e) {
						logger.log(Level.INFO, "connectToSuccessor() failed: " + e);
					}
					if (--updatePredecessorFreq <= 0) {
						updatePredecessorFreq = lwConfig.getUpdatePredecessorFreq();
						updatePredecessor();
					}
					sleep(changed);
					if (lwConfig.getUseTimerInsteadOfThread())
						break;
				}
			} catch (InterruptedException e) {
				logger.log(Level.INFO, "Stabilizer interrupted and die.");
			}
		}

		/** Waits the short interval after a change, the long one otherwise. */
		protected void sleep(boolean changed) throws InterruptedException {
			long period = changed ? lwConfig.getStabilizeMinInterval() : lwConfig.getStabilizeMaxInterval();
			if (lwConfig.getUseTimerInsteadOfThread())
				Timer.getSingletonTimer().schedule(this, System.currentTimeMillis() + period, true);
			else
				ClockJumpAwareSystem.sleep(period);
		}
	}
}
