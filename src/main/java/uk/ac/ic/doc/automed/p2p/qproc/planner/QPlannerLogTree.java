/*
 * Builds a fixed tree of logging nodes for one peer, each labelled with a planner step or branch
 * condition. The tree records which step follows which. getNode finds a step by its label, and
 * clear resets every node's logged data while keeping the tree shape.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.util.logging.ProcessNode;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * Tree structure implementation for processing-order
 * 
 * 
 */
public class QPlannerLogTree extends GTree {

	public static final String CXT_start = "START";
	public static final String CXT_plan = "plan()";
	public static final String CXT_isStop = "IsStop(1)";
	public static final String CXT_isNotStop = "!IsStop(1)";
	public static final String CXT_isStop2 = "IsStop(2)";
	public static final String CXT_isNotStop2 = "!IsStop(2)";
	public static final String CXT_timerStart = "Timer.start()";
	public static final String CXT_timerStop = "Timer.stop";
	public static final String CXT_isInitialPeer = "Is_initial_peer";
	public static final String CXT_isNotInitialPeer = "!Is_initial_peer";
	public static final String CXT_constructSchema = "constructSchema()";
	public static final String CXT_getLocal = "getLocal()";
	public static final String CXT_prepare = "prepare_message";
	public static final String CXT_isLeaf = "Is_leaf_node";
	public static final String CXT_isNotLeaf = "!Is_leaf_node";
	public static final String CXT_getRemote1 = "getRemote1()";
	public static final String CXT_checkMatch1 = "checkMatching_1()";
	public static final String CXT_getRemote2 = "getRemote2()";
	public static final String CXT_checkMatch2 = "checkMatching_2()";
	public static final String CXT_foreach1 = "For_each_1";
	public static final String CXT_foreach2 = "For_each_2";
	public static final String CXT_foreach3 = "For_each_3";
	public static final String CXT_foreach4 = "For_each_4";
	public static final String CXT_hasCons = "Has_constraints";
	public static final String CXT_checkKeyMatch = "checkKeyMatching()";
	public static final String CXT_checkKeyNei = "checkKeyNeighbourhoodMatching()";
	public static final String CXT_checkFD = "Check_FD_and_key_matching";
	public static final String CXT_checkName = "Check_name_matching";
	public static final String CXT_update1 = "Update_join_map_1";
	public static final String CXT_nextKeyword = "Has_next_keywords";
	public static final String CXT_forward =  "DHT.forwardResult()";
	public static final String CXT_getK =  "DHT.getKQuery()";
	public static final String CXT_make = "makeSchemaInstances()";
	public static final String CXT_integrate = "integrateMappings()";
	public static final String CXT_update2 = "Update_join_map_2";
	public static final String CXT_stop = "STOP";
	public static final String CXT_get = "get()";
	
	/**
	 * Not read anywhere in this class.
	 */
	private String clsName = "QPlannerMain";
	/**
	 * Passed to every node so that all of its entries belong to this peer.
	 */
	private String peer;

	public QPlannerLogTree(String peer) {
		this.peer = peer;
		init();
	}

	/**
	 * Linear scan that returns the node whose context equals the label, or null when none matches.
	 * Each label constant is used for one node only, so one label maps to one node.
	 */
	public ProcessNode getNode(String context) {
		Iterator it = nodeIterator();
		while (it.hasNext()) {
			ProcessNode n = (ProcessNode) it.next();
			if (n.getContext().equals(context)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The nodes are created, added to the node list and then linked. In addEdge the first argument
	 * is the step that follows the second, so start is the root of the tree.
	 */
	private void init() {
		List nodes = getNodes();
		ProcessNode start = new ProcessNode(peer, CXT_start);
		ProcessNode plan = new ProcessNode(peer, CXT_plan);
		ProcessNode timerStart = new ProcessNode(peer, CXT_timerStart);
		ProcessNode isNotStop = new ProcessNode(peer, CXT_isNotStop);
		ProcessNode isStop = new ProcessNode(peer,CXT_isStop);
		ProcessNode isInitialPeer = new ProcessNode(peer, CXT_isInitialPeer);
		ProcessNode isNotInitialPeer = new ProcessNode(peer,CXT_isNotInitialPeer);
		ProcessNode constructSchema = new ProcessNode(peer,	CXT_constructSchema);
		ProcessNode getLocal = new ProcessNode(peer, CXT_getLocal);
		ProcessNode prepare = new ProcessNode(peer, CXT_prepare);
		ProcessNode isLeaf = new ProcessNode(peer, CXT_isLeaf);
		ProcessNode isNotLeaf = new ProcessNode(peer, CXT_isNotLeaf);
		ProcessNode foreach1 = new ProcessNode(peer, CXT_foreach1);
		ProcessNode getRemote1 = new ProcessNode(peer, CXT_getRemote1);
		ProcessNode checkMatch1 = new ProcessNode(peer, CXT_checkMatch1);
		ProcessNode foreach2 = new ProcessNode(peer, CXT_foreach2);
		ProcessNode getRemote2 = new ProcessNode(peer, CXT_getRemote2);
		ProcessNode checkMatch2 = new ProcessNode(peer, CXT_checkMatch2);
		ProcessNode foreach3 = new ProcessNode(peer, CXT_foreach3);
		ProcessNode foreach4 = new ProcessNode(peer, CXT_foreach4);
		ProcessNode hasCons = new ProcessNode(peer, CXT_hasCons);
		ProcessNode checkKeyMatch = new ProcessNode(peer, CXT_checkKeyMatch);
		ProcessNode checkKeyNei = new ProcessNode(peer, CXT_checkKeyNei);
		ProcessNode checkFD = new ProcessNode(peer, CXT_checkFD);
		ProcessNode checkName = new ProcessNode(peer, CXT_checkName);
		ProcessNode update1 = new ProcessNode(peer, CXT_update1);
		ProcessNode nextKeyword = new ProcessNode(peer, CXT_nextKeyword);
		ProcessNode forward = new ProcessNode(peer, CXT_forward);
		ProcessNode getK = new ProcessNode(peer, CXT_getK);
		ProcessNode make = new ProcessNode(peer, CXT_make);
		ProcessNode isNotStop2 = new ProcessNode(peer, CXT_isNotStop2);
		ProcessNode isStop2 = new ProcessNode(peer, CXT_isStop2);
		ProcessNode integrate = new ProcessNode(peer, CXT_integrate);
		ProcessNode update2 = new ProcessNode(peer, CXT_update2);
		ProcessNode timerStop = new ProcessNode(peer, CXT_timerStop);
		ProcessNode stop = new ProcessNode(peer, CXT_stop);
		ProcessNode get = new ProcessNode(peer, CXT_get);
		// add node-objects
		Collections.addAll(
				nodes,
				new ProcessNode[] { start, plan, timerStart, isNotStop, isStop,
						isInitialPeer, prepare, isNotInitialPeer,
						constructSchema, getLocal, isLeaf, isNotLeaf, getRemote1,
						checkMatch1, foreach1, getRemote2, checkMatch2,
						foreach2, foreach3, hasCons, checkKeyMatch,
						checkKeyNei, checkFD, checkName, update1,
						nextKeyword, foreach4, forward, getK, get, make, isNotStop2, isStop2, integrate,
						update2, timerStop, stop });
		// construct follows relationship
		this.setRoot(start);
		// Main planning path: start leads to plan. plan branches into timer start, the two stop
		// outcomes and get.
		this.addEdge(plan, start);
		this.addEdge(timerStart, plan);
		this.addEdge(isNotStop, plan);
		this.addEdge(isStop, plan);
		// The not-stopped case splits on whether this is the initial peer. The initial peer only
		// prepares the message; any other peer goes on to construct the schema.
		this.addEdge(isInitialPeer, isNotStop);
		this.addEdge(isNotInitialPeer, isNotStop);
		this.addEdge(prepare, isInitialPeer);
		this.addEdge(constructSchema, isNotInitialPeer);
		this.addEdge(getLocal, constructSchema);
		// After schema construction, the leaf branch is a single loop with remote lookup and match
		// check. The non-leaf branch nests getRemote2, checkMatch2 and three loops down to the
		// constraint checks.
		this.addEdge(isLeaf, constructSchema);
		this.addEdge(isNotLeaf, constructSchema);
		this.addEdge(foreach1, isLeaf);
		this.addEdge(getRemote1, foreach1);
		this.addEdge(checkMatch1, foreach1);
		this.addEdge(foreach2, isNotLeaf);
		this.addEdge(getRemote2, foreach2);
		this.addEdge(checkMatch2, getRemote2);
		this.addEdge(foreach3, checkMatch2);
		this.addEdge(foreach4, foreach3);
		// Has_constraints has two child paths: key matching, then neighbourhood key matching, or
		// FD checks, then name matching, then the first join-map update.
		this.addEdge(hasCons, foreach4);
		this.addEdge(checkKeyMatch, hasCons);
		this.addEdge(checkKeyNei, checkKeyMatch);
		this.addEdge(checkFD, hasCons);
		this.addEdge(checkName, checkFD);
		this.addEdge(update1, checkName);
		// add dht-specific
		this.addEdge(nextKeyword, isNotStop);
		this.addEdge(forward, isNotStop);
		this.addEdge(get, plan);
		// Instance making is a second child of start. Its second stop test leads either to the
		// second join-map update or to integrating the mappings.
		this.addEdge(make, start);
		this.addEdge(isNotStop2, make);
		this.addEdge(update2, isNotStop2);
		this.addEdge(isStop2, make);
		this.addEdge(integrate, isStop2);
		// Timer stop and STOP hang directly from start as final steps.
		this.addEdge(timerStop, start);
		this.addEdge(stop, start);
	}

	public void clear() {
		// Only the data held by each node is reset; the nodes and edges stay, so the same tree can
		// be used again.
		for (Iterator nit = nodeIterator(); nit.hasNext();) {
			ProcessNode pn = (ProcessNode) nit.next();
			pn.clear();
		}
	}

}
