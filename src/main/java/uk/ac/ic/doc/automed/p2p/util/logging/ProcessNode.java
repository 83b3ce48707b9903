package uk.ac.ic.doc.automed.p2p.util.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * A step of the query planner's processing (its context, e.g. "getLocal()") as run on a peer,
 * with its input, output and times. A node of the log model collects, as instances, the nodes
 * of the same context that peers send in.
 */
public class ProcessNode extends Node implements Serializable {

	private String peer;
	private String context;
	private Object input;
	private Object output;
	private long startTime;
	private long endTime;
	/**
	 * instances is guarded by this node's own lock.
	 */
	private List instances = new ArrayList();

	public ProcessNode(String peer, String context) {
		super(context, context);
		this.peer = peer;
		this.context = context;
	}

	public String getContext() {
		return context;
	}

	public String getPeer() {
		return peer;
	}

	public Object getInput() {
		return input;
	}

	public void setInput(Object input) {
		this.input = input;
	}

	public Object getOutput() {
		return output;
	}

	public void setOutput(Object output) {
		this.output = output;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * The time from start to end.
	 */
	public long getInterval() {
		// The result is in the units the times were set in. It is 0 when neither time is set. For
		// example, start 1000 and end 1250 give 250.
		return endTime - startTime;
	}

	/**
	 * The nodes of this context received from peers, oldest first.
	 */
	public synchronized List getInstances() {
		// A copy, so callers can iterate over it while the log thread adds instances.
		return new ArrayList(instances);
	}

	public synchronized void addInstance(ProcessNode instance, int maxInstances) {
		instances.add(instance);
		// A maxInstances of 0 or less keeps every instance. Otherwise the oldest are dropped: with
		// a limit of 3 and 3 held, adding a fourth removes the first.
		while (maxInstances > 0 && instances.size() > maxInstances)
			instances.remove(0);
	}

	/**
	 * Forgets the instances, input, output and times.
	 */
	public synchronized void clear() {
		// The peer and context are kept.
		instances.clear();
		input = null;
		output = null;
		startTime = 0;
		endTime = 0;
	}
}
