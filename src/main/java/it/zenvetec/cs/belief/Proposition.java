package it.zenvetec.cs.belief;

import java.math.BigInteger;

/**
 * Defines a proposition which belongs to a particular frame of discernment and
 * it is, at the same time, a subset of that frame. A proposition implements
 * Comparable in order to be put into a TreeMap.
 * 
 */
public class Proposition implements Comparable {

	/**
	 * Frames are compared by reference in equals, so propositions on distinct frame objects never
	 * match.
	 */
	private Frame frame;

	/**
	 * TreeMap keys are matched through compareTo on the bit set alone, not through this method.
	 */
	public boolean equals(Proposition p) {
		if ((getFrame() == p.getFrame()) && getElements().equals(p.getElements())) {
			return true;
		}
		return false;
	}

	public Frame getFrame() {
		return frame;
	}

	public BigInteger getElements() {
		return elements;
	}

	/**
	 * Bit i set means frame element i belongs to the proposition. For example, 5 (binary 101)
	 * holds elements 0 and 2.
	 */
	protected BigInteger elements = BigInteger.ZERO;

	public Proposition(Frame frame) {
		this.frame = frame;
	}

	public Proposition(Frame frame, long elements) {
		this.frame = frame;
		this.elements = BigInteger.valueOf(elements);
	}

	public Proposition(Frame frame, int elements) {
		this.frame = frame;
		this.elements = BigInteger.valueOf(elements);
	}

	public Proposition(Frame frame, BigInteger elements) {
		this.frame = frame;
		this.elements = elements;
	}

	/** Sets the element at the position pos to true */
	public void set(int pos) {
		BigInteger tmp = BigInteger.ONE.shiftLeft(pos);
		elements = elements.or(tmp);
	}

	/** Sets the element at position pos to false */
	public void unset(int pos) {
		BigInteger tmp = BigInteger.ONE.shiftLeft(frame.size());
		// The mask keeps every frame bit except pos. With frame size 3 and pos 1, the mask is 111
		// - 010 = 101. Bits at or above the frame size are cleared as well.
		elements = elements.and((tmp.subtract(BigInteger.ONE)).subtract(BigInteger.ONE.shiftLeft(pos)));
	}

	/** Sets all the elements to true. */
	public void setAll() {
		// An empty frame leaves the elements as they are.
		if (frame.size() == 0) {
			return;
		}
		// A frame of size 3 gives 1000 - 1 = 111, i.e. 7.
		BigInteger tmp = BigInteger.ONE.shiftLeft(frame.size());
		elements = tmp.subtract(BigInteger.ONE);
	}

	/** Sets all the element to false */
	public void unsetAll() {
		elements = BigInteger.ZERO;
	}

	/** Return true if there are no elements set */
	public boolean isEmpty() {
		if (elements.equals(BigInteger.ZERO)) {
			return true;
		}
		return false;
	}

	/** Perform the intersection between two propositions */
	public Proposition intersect(Proposition prop) {
		// The result takes this proposition's frame, and the argument's frame is not checked.
		return new Proposition(frame, elements.and(prop.elements));
	}

	/**
	 * return true if two propositions intersect (at least one common element).
	 */
	public boolean intersects(Proposition prop) {
		if (elements.and(prop.elements).equals(BigInteger.ZERO)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if this proposition is a subset of the specified
	 * proposition. Such operation comes from classical set theory.
	 */
	public boolean subset(Proposition prop) {
		// andNot keeps the bits set here but not in prop. If none remain, this is a subset, so the
		// empty proposition is a subset of every proposition.
		if (!elements.andNot(prop.elements).equals(BigInteger.ZERO)) {
			return false;
		}
		return true;
	}

	/** Performs the union of the two propositions */
	public Proposition union(Proposition prop) {
		return new Proposition(frame, elements.or(prop.elements));
	}

	/** Returns the names of the set elements, enclosed in braces */
	public String toString() {
		StringBuffer buf = new StringBuffer("{");

		boolean first = true;

		// Only the bits below frame.size() are printed.
		for (int pos = 0; pos < frame.size(); pos++) {
			BigInteger tmp = BigInteger.ONE.shiftLeft(pos);
			if (!elements.and(tmp).equals(BigInteger.ZERO)) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(frame.getName(pos));
			}
		}
		buf.append("}");

		return buf.toString();
	}

	/**
	 * Compares two propositions of the same size (i.e. belonging to the same
	 * frame).
	 */
	public int compareTo(Object p) {
		// Orders by the numeric value of the bit sets, so the empty proposition sorts first. The
		// frame takes no part in the order.
		return elements.compareTo(((Proposition) p).elements);
	}

	/** Returns a clone of this proposition */
	public Object clone() {
		// BigInteger is immutable and the setters replace elements rather than modify it, so
		// sharing the value gives an independent copy.
		return new Proposition(frame, elements);
	}

	/** Returns true if this proposition contains the specified element */
	public boolean contains(int pos) {
		BigInteger tmp = BigInteger.ONE.shiftLeft(pos);
		if (!elements.and(tmp).equals(BigInteger.ZERO)) {
			return true;
		}
		return false;
	}
}
