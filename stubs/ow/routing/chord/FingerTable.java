// Stand-in for Overlay Weaver's ow.routing.chord.FingerTable, which no registry serves. Entry i
// (1 to the ID size in bits) holds the first known node at or after self + 2^(i-1) on the ring;
// an empty entry reads as this node itself. Entry 0 reads as entry 1.
package ow.routing.chord;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import ow.id.IDAddressPair;

public class FingerTable {
	private final IDAddressPair self;
	private final int idSizeInBit;
	private final BigInteger ring;
	private final IDAddressPair[] entries;

	public FingerTable(int idSizeInByte, AbstractChord algorithm, IDAddressPair self, boolean aggressiveJoiningMode) {
		this.self = self;
		this.idSizeInBit = idSizeInByte * 8;
		this.ring = BigInteger.ONE.shiftLeft(idSizeInBit);
		this.entries = new IDAddressPair[idSizeInBit + 1];
	}

	private BigInteger start(int i) {
		return self.getID().toBigInteger().add(BigInteger.ONE.shiftLeft(i - 1)).mod(ring);
	}

	private BigInteger distanceFrom(BigInteger from, IDAddressPair node) {
		return node.getID().toBigInteger().subtract(from).mod(ring);
	}

	public synchronized IDAddressPair get(int i) {
		if (i == 0)
			i = 1;
		IDAddressPair e = entries[i];
		return e != null ? e : self;
	}

	public synchronized void put(IDAddressPair node, int i) {
		entries[i] = node;
	}

	/** Puts the node into every entry it is a closer finger for. Returns whether one changed. */
	public synchronized boolean put(IDAddressPair node) {
		if (node == null || node.equals(self))
			return false;
		boolean changed = false;
		for (int i = 1; i <= idSizeInBit; i++) {
			BigInteger st = start(i);
			BigInteger d = distanceFrom(st, node);
			BigInteger cur = entries[i] == null ? distanceFrom(st, self) : distanceFrom(st, entries[i]);
			if (d.compareTo(cur) < 0 && !node.equals(entries[i])) {
				entries[i] = node;
				changed = true;
			}
		}
		return changed;
	}

	public synchronized void remove(IDAddressPair node) {
		for (int i = 0; i < entries.length; i++)
			if (node.equals(entries[i]))
				entries[i] = null;
	}

	public synchronized int numOfDifferentEntries() {
		Set<IDAddressPair> s = new HashSet<IDAddressPair>();
		for (IDAddressPair e : entries)
			if (e != null)
				s.add(e);
		return s.size();
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("[");
		IDAddressPair last = null;
		for (int i = 1; i <= idSizeInBit; i++) {
			IDAddressPair e = get(i);
			if (!e.equals(last)) {
				sb.append("\n ").append(i).append(": ").append(e);
				last = e;
			}
		}
		return sb.append("\n]").toString();
	}
}
