package uk.ac.ic.doc.automed.reps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.IntegrityException;

/**
 * The node of one schema in a Network: its adjacent nodes (undirected edges) and its parents
 * and children (directed edges). The latest node made for a schema is registered under the
 * schema's name, and listens to its schema for the network. While integrity checking is on, a node
 * is joined only to nodes of its own network.
 */
public class Node {
	/**
	 * Schema name to node, guarded by its own lock. A new node for a name replaces the earlier
	 * entry.
	 */
	private static final Map nodes = new HashMap();
	/**
	 * One switch for every node. Off, it allows joins across networks and removal of nodes that
	 * are not adjacent.
	 */
	private static boolean integrityChecking = true;

	private final Schema schema;
	/** Reassigned by Network when networks merge or split. */
	Network network;
	private final Set adjacent = new HashSet();
	private final Set parents = new HashSet();
	private final Set children = new HashSet();

	public Node(Schema schema, Network network) throws IntegrityException {
		if (schema == null)
			throw new IntegrityException("A node needs a schema", Node.class.getName(), 0, -1);
		this.schema = schema;
		this.network = network;
		synchronized (nodes) {
			nodes.put(schema.getName(), this);
		}
		// the network follows the transformations added to or removed from the schema
		schema.addSchemaChangeListener(new Network.NetworkSchemaChangeListener(this));
	}

	public static void setIntegrityChecking(boolean on) {
		integrityChecking = on;
	}

	public static Node getNode(String schemaName) {
		synchronized (nodes) {
			return (Node) nodes.get(schemaName);
		}
	}

	public static Node getNode(Schema schema) {
		return getNode(schema.getName());
	}

	public Schema getSchema() {
		return schema;
	}

	public Network getNetwork() {
		return network;
	}

	private void check(Node n, String what) throws IntegrityException {
		if (n == null)
			throw new IntegrityException("Cannot " + what + " a missing node to " + schema.getName(), Node.class.getName(), 0, -1);
		// Checking off skips only the network test; a null node is always refused.
		if (integrityChecking && n.network != network)
			throw new IntegrityException("Cannot " + what + " node " + n.schema.getName() + " to node "
					+ schema.getName() + " of another network", Node.class.getName(), 0, -1);
	}

	public void addAdjacent(Node n) throws IntegrityException {
		check(n, "join");
		// Links this side only. The caller must also add this node to n, as remove() expects edges
		// on both sides.
		adjacent.add(n);
	}

	public void removeAdjacent(Node n) throws IntegrityException {
		if (integrityChecking && !adjacent.contains(n))
			throw new IntegrityException("Node " + (n == null ? null : n.schema.getName()) + " is not adjacent to "
					+ schema.getName(), Node.class.getName(), 0, -1);
		adjacent.remove(n);
	}

	public boolean isAdjacent(Node n) {
		return adjacent.contains(n);
	}

	public void addChild(Node n) throws IntegrityException {
		check(n, "add child");
		// One-sided too; a matching addParent on n keeps parents and children in step.
		children.add(n);
	}

	public void addParent(Node n) throws IntegrityException {
		check(n, "add parent");
		parents.add(n);
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public boolean isRoot() {
		return parents.isEmpty();
	}

	/** Drops the node from its neighbours and from the registry. */
	public void remove() {
		for (Iterator i = adjacent.iterator(); i.hasNext();)
			((Node) i.next()).adjacent.remove(this);
		for (Iterator i = parents.iterator(); i.hasNext();)
			((Node) i.next()).children.remove(this);
		for (Iterator i = children.iterator(); i.hasNext();)
			((Node) i.next()).parents.remove(this);
		adjacent.clear();
		parents.clear();
		children.clear();
		synchronized (nodes) {
			// Unregisters only when no newer node has taken the schema name.
			if (nodes.get(schema.getName()) == this)
				nodes.remove(schema.getName());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("node " + schema.getName() + " adjacent to");
		for (Iterator i = adjacent.iterator(); i.hasNext();)
			sb.append(' ').append(((Node) i.next()).schema.getName());
		return sb.toString();
	}
}
