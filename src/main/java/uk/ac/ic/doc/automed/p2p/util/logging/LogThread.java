package uk.ac.ic.doc.automed.p2p.util.logging;

import java.util.concurrent.LinkedBlockingQueue;

import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerLogTree;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;

/**
 * Receives the process nodes peers send in LOG messages and merges each, as a new instance, into
 * the node of the same context of the log model (one per JVM).
 */
public class LogThread extends Thread {

	/**
	 * One log thread per JVM. dht and maxInstances count only at the first call of getInstance.
	 */
	private static LogThread instance;
	private static QPlannerLogTree logModel;

	private final LinkedBlockingQueue received = new LinkedBlockingQueue();
	private final int maxInstances;

	private LogThread(int maxInstances) {
		super("LogThread");
		this.maxInstances = maxInstances;
		// A daemon thread, so it does not keep the JVM alive.
		setDaemon(true);
	}

	/**
	 * The log thread, started and registered for the LOG messages of the DHT at the first call.
	 * @param dht	the DHT whose LOG messages are received
	 * @param maxInstances	how many instances a context keeps (the oldest go first)
	 */
	public static synchronized LogThread getInstance(AutoMedDHTImpl dht, int maxInstances) {
		if (instance == null) {
			instance = new LogThread(maxInstances);
			// The model is made before the thread starts, so run can find it.
			getLogModel();
			// With a null dht, nodes arrive only through receive.
			if (dht != null)
				dht.addLogReceiverHandler(instance);
			instance.start();
		}
		return instance;
	}

	/**
	 * The log model: the planner's process tree of this peer.
	 */
	public static synchronized QPlannerLogTree getLogModel() {
		if (logModel == null) {
			AutoMedDHTImpl dht = AutoMedDHTImpl.getInstance();
			// The model is named by this peer's address, or "local" when there is no DHT.
			logModel = new QPlannerLogTree(dht != null ? dht.getSelfIDAddressPair().getAddress().toString() : "local");
		}
		return logModel;
	}

	/**
	 * Queues a received node for merging.
	 */
	public void receive(ProcessNode pnode) {
		// The queue is unbounded, so the caller never waits. Merging happens on the log thread.
		received.add(pnode);
	}

	public void run() {
		try {
			while (true) {
				ProcessNode pnode = (ProcessNode) received.take();
				ProcessNode modelNode = getLogModel().getNode(pnode.getContext());
				// A node whose context has no node in the model is dropped.
				if (modelNode != null)
					modelNode.addInstance(pnode, maxInstances);
			}
		} catch (InterruptedException e) {
		}
	}
}
