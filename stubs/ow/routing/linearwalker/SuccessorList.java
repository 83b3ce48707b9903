// Stand-in for Overlay Weaver's successor list of ow.routing.linearwalker, which no registry
// serves: the nodes this node knows, ordered clockwise from it on the ID ring. It is not cut to
// a fixed length, so on this small overlay every node knows all the others.
package ow.routing.linearwalker;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ow.id.IDAddressPair;

public class SuccessorList {
	private final IDAddressPair self;
	private final TreeSet<IDAddressPair> nodes;

	public SuccessorList(final IDAddressPair self, final int idSizeInBit) {
		this.self = self;
		final BigInteger ring = BigInteger.ONE.shiftLeft(idSizeInBit);
		final BigInteger s = self.getID().toBigInteger();
		this.nodes = new TreeSet<IDAddressPair>(new Comparator<IDAddressPair>() {
			public int compare(IDAddressPair a, IDAddressPair b) {
				return a.getID().toBigInteger().subtract(s).mod(ring)
					.compareTo(b.getID().toBigInteger().subtract(s).mod(ring));
			}
		});
	}

	/** The immediate successor, or null when no other node is known. */
	public synchronized IDAddressPair first() {
		return nodes.isEmpty() ? null : nodes.first();
	}

	/** The immediate predecessor, or null when no other node is known. */
	public synchronized IDAddressPair last() {
		return nodes.isEmpty() ? null : nodes.last();
	}

	public synchronized boolean add(IDAddressPair node) {
		if (node == null || node.equals(self))
			return false;
		nodes.remove(node);
		return nodes.add(node);
	}

	public synchronized boolean addAll(IDAddressPair[] add) {
		boolean changed = false;
		for (IDAddressPair n : add)
			changed |= add(n);
		return changed;
	}

	public synchronized boolean remove(IDAddressPair node) {
		return nodes.remove(node);
	}

	public synchronized boolean contains(IDAddressPair node) {
		return nodes.contains(node);
	}

	public synchronized int size() {
		return nodes.size();
	}

	public synchronized void clear() {
		nodes.clear();
	}

	public synchronized IDAddressPair[] toArray() {
		return nodes.toArray(new IDAddressPair[nodes.size()]);
	}

	public synchronized List<IDAddressPair> toList() {
		return new ArrayList<IDAddressPair>(nodes);
	}

	public String toString() {
		return toList().toString();
	}
}
