/*
 * Stores a belief value for each proposition in a TreeMap. addBelief accumulates into that map,
 * getBelief reads from it, and toString walks it in key order. Keys are ordered by
 * Proposition.compareTo, which compares the element bits.
 */
package it.zenvetec.cs.belief;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Defines belief functions.
 * 
 */

public class TreeBeliefFunction implements BeliefFunction {

	private Frame frame;
	private Proposition core;
	/**
	 * Maps Proposition to Double; propositions with equal element bits share one entry.
	 */
	private TreeMap sets;

	public TreeBeliefFunction(Frame frame) {
		this.frame = frame;
		this.sets = new TreeMap();
		this.core = new Proposition(frame);
	}

	/**
	 * Repeated calls add up: adding 0.2 and then 0.3 to {a} stores 0.5.
	 */
	public void addBelief(Proposition prop, double mass) {
		if (this.sets.containsKey(prop)) {
			this.sets.put(prop, new Double(((Double) this.sets.get(prop)).doubleValue() + mass));
		} else {
			this.sets.put(prop, new Double(mass));
		}
	}

	/**
	 * A proposition that was never added reads as 0.0.
	 */
	public double getBelief(Proposition prop) {
		Double tmp = (Double) this.sets.get(prop);
		if (tmp != null) {
			return tmp.doubleValue();
		} else {
			return 0.0d;
		}
	}

	public MassPotential toMassPotential() {
		// TODO: belief to mass potential implementation.
		return null;
	}

	public PlausibilityFunction toPlausibilityFunction() {
		// TODO: belief to plausibility implementation.
		return null;
	}

	public CommonalityFunction toCommonalityFunction() {
		// TODO: belief to commonality implementation.
		return null;
	}

	/**
	 * Prints one "proposition: value;" line per entry in ascending bit order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		Proposition tmp;
		for (Iterator it1 = this.sets.keySet().iterator(); it1.hasNext();) {
			tmp = (Proposition) it1.next();
			buf.append(tmp.toString() + ": " + getBelief(tmp) + ";\n");
		}
		return buf.toString();
	}
}
