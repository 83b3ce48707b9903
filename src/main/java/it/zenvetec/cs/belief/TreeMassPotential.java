package it.zenvetec.cs.belief;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Defines mass potentials (BPA).
 * 
 */

public class TreeMassPotential implements MassPotential {

	/** The frame of discernment of this mass potential */
	protected Frame frame;

	/**
	 * The core associated to this mass potential (may be the whole frame).
	 */
	protected Proposition core;

	/** A collection of focal sets (propositions). */
	protected Map focalSets;

	/**
	 * Create a new TreeMassPotential.
	 */
	public TreeMassPotential(Frame frame) {
		this.frame = frame;
		this.focalSets = new TreeMap();
		// The core starts empty and grows only as positive mass is added.
		this.core = new Proposition(frame);
	}

	/**
	 * Two mass potentials are equal if and only if they share the frame, the
	 * core and all the focal sets with their associated masses.
	 */
	public boolean equals(Object mp) {
		// The argument must be a TreeMassPotential or the cast throws. Frames are compared by
		// reference.
		if (this.frame == ((TreeMassPotential) mp).frame) {
			if (this.core.equals(((TreeMassPotential) mp).core)) {
				if (this.focalSets.equals(((TreeMassPotential) mp).focalSets)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Built only from the masses in key order, so potentials that are equal under equals hash
	 * alike.
	 */
	public int hashCode() {
		int i = 0;
		int hash = 0;

		for (Iterator it1 = this.focalSets.keySet().iterator(); it1.hasNext();) {
			Proposition prop = (Proposition) it1.next();
			Double mass = (Double) this.focalSets.get(prop);
			hash += (mass.doubleValue() * Math.pow(1000, i));
		}

		return hash;
	}

	/** Adds a specified amount of evidence to a proposition */
	public void addEvidence(Proposition prop, double mass) {

		// Zero or negative mass is still stored but leaves the core unchanged.
		if (mass > 0.0d) {
			this.core = this.core.union(prop);
		}

		// Repeated additions to one proposition sum, e.g. 0.2 then 0.3 leaves 0.5.
		if (this.focalSets.containsKey(prop)) {
			this.focalSets.put(prop, new Double(((Double) this.focalSets.get(prop)).doubleValue() + mass));
		} else {
			this.focalSets.put(prop, new Double(mass));
		}
	}

	/**
	 * Retrieves the amount of evidence associated to the specified proposition.
	 * 
	 * @param prop
	 *            The proposition whose evidence is to be retrieved.
	 * @return The evidence associated to the specified proposition.
	 */
	public double getEvidence(Proposition prop) {
		Double tmp = (Double) this.focalSets.get(prop);
		if (tmp != null) {
			return tmp.doubleValue();
		} else {
			return 0.0d;
		}
	}

	/**
	 * Normalizes the mass potential summing all the associated masses to 1 (if
	 * possible).
	 */
	public void normalize() {
		// K sums the masses of the nonempty focal sets, skipping NaN values.
		double K = 0.0d;
		double v;

		for (Iterator i = this.focalSets.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			if (!((Proposition) entry.getKey()).isEmpty()) {
				v = ((Double) entry.getValue()).doubleValue();
				if (!Double.isNaN(v)) {
					K += v;
				}
			}
		}

		// Drops the empty set and divides the rest by K. With 0.3 on the empty set and 0.2 and 0.5
		// elsewhere, K = 0.7, giving about 0.286 and 0.714.
		for (Iterator i = this.focalSets.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			if (((Proposition) entry.getKey()).isEmpty()) {
				i.remove();
			} else {
				entry.setValue(new Double(((Double) entry.getValue()).doubleValue() / K));
			}
		}
	}

	/** Retrieves the set of focal sets of this mass potential. */
	public Set getFocalSets() {
		// Returns the map's live key set in compareTo order, so removing through it changes this
		// potential.
		return this.focalSets.keySet();
	}

	/** Returns the frame in which this mass potential is defined. */
	public Frame getFrame() {
		return this.frame;
	}

	/** Returns a string representation of this mass potential. */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		for (Iterator it1 = this.getFocalSets().iterator(); it1.hasNext();) {
			Proposition tmp = (Proposition) it1.next();
			buf.append(tmp.toString() + ": " + getEvidence(tmp) + ";\n");
		}

		return buf.toString();
	}

	// get core
	public Proposition getCore() {
		return core;
	}

	/**
	 * Conditions this mass potential on the specified proposition.
	 * 
	 * @param prop
	 *            A reference proposition.
	 */
	public void condition(Proposition prop) {
		// Moves each focal set's mass onto its intersection with prop, drops sets disjoint from
		// prop, and does not renormalize. For example, 011:0.4 and 010:0.3 conditioned on 010 give
		// 010:0.7.
		this.core = this.core.intersect(prop);

		Map tmpFocalSets = new TreeMap();
		Proposition tmpProp = null;
		Proposition intersection = null;

		// sets and masses
		for (Iterator i = this.focalSets.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			tmpProp = (Proposition) entry.getKey();

			if (tmpProp.intersects(prop)) {
				intersection = tmpProp.intersect(prop);
				if (tmpFocalSets.containsKey(intersection)) {
					tmpFocalSets.put(intersection, new Double(((Double) tmpFocalSets.get(intersection)).doubleValue() + ((Double) entry.getValue()).doubleValue()));
				} else {
					tmpFocalSets.put(intersection, (Double) entry.getValue());
				}
			}
		}
		// The map is replaced, so key sets obtained earlier from getFocalSets no longer track this
		// potential.
		this.focalSets = tmpFocalSets;
	}

	/**
	 * Applies a threshold to the mass potential. All masses less than the
	 * threshold are discarded.
	 * 
	 * @param threshold
	 *            The threshold to be applied.
	 */
	public void applyThreshold(double threshold) {
		// Removing through the key iterator keeps the traversal valid. Masses equal to the
		// threshold are kept.
		for (Iterator i = this.focalSets.keySet().iterator(); i.hasNext();) {
			if (((Double) ((Double) this.focalSets.get(i.next()))).doubleValue() < threshold) {
				i.remove();
			}
		}
	}

	/**
	 * Converts this mass potential into a BeliefFunction data structure. The
	 * empty proposition is skipped.
	 * 
	 * @return The belief function associated to this mass potential.
	 */
	public BeliefFunction toBeliefFunction() {
		// Subsets are enumerated as int bit masks, so the cost grows as n·2^n for a frame of n
		// elements.
		BeliefFunction bel = new TreeBeliefFunction(frame);

		// sums the mass of all the propositions in the focal set and
		// populates the belief function.
		double K = 0.0d;

		for (Iterator i = this.focalSets.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			// The empty proposition receives no belief.
			if (!((Proposition) entry.getKey()).isEmpty()) {
				K += ((Double) entry.getValue()).doubleValue();
				bel.addBelief((Proposition) entry.getKey(), ((Double) entry.getValue()).doubleValue());
			}
		}

		Proposition prop = new Proposition(frame);
		// For each element of the frame, the belief of every subset lacking
		// that element is added to the same subset with the element included.

		for (int el = 0; el < frame.size(); el++) {
			for (int subset = 0; subset < (1 << frame.size()); subset++) {
				// Each subset lacking element el passes its belief to the same subset with el
				// added. After all elements, every subset holds the summed mass of its nonempty
				// subsets, and all subsets end up stored, even those at 0. For example, masses
				// 001:0.2, 010:0.3 and 011:0.5 give beliefs 0.2, 0.3 and 1.0.
				if ((subset & (1 << el)) <= 0) {
					prop = new Proposition(frame, subset);
					double mass = bel.getBelief(prop);
					prop.set(el);
					bel.addBelief(prop, mass);
				}
			}
		}

		prop.setAll();

		return bel;
	}

	/**
	 * Converts this mass potential into a PlausibilityFunction data structure.
	 * 
	 * @return The plausibility function representing the BPA associated to
	 *         this mass potential.
	 */
	public PlausibilityFunction toPlausibilityFunction() {
		// TODO: implement the mass potential to plausibility conversion
		return null;
	}

	/**
	 * Converts this mass potential into a CommonalityFunction data structure.
	 * 
	 * @return The commonality function representing the BPA associated to
	 *         this mass potential.
	 */
	public CommonalityFunction toCommonalityFunction() {
		// TODO: implement the mass potential to commonality conversion
		return null;
	}

	/** Picks a random focal set from the mass potential (Monte Carlo sampled). */
	public Proposition pick(Random ran) {
		// Inverse-CDF sampling: sums the masses in key order until the sum reaches the draw, which
		// assumes the masses total about 1. With masses 0.2, 0.5 and 0.3 and a draw of 0.6, the
		// second set is returned.
		double test = ran.nextDouble();

		double k = 0;

		int size = focalSets.size();
		Iterator entries = focalSets.entrySet().iterator();
		Map.Entry entry;

		for (int i = 0; i < size; i++) {
			entry = (Map.Entry) entries.next();

			// the last focal set absorbs rounding errors in the cumulative sum
			if (i == size - 1) {
				k = 1.0d;
			} else {
				k += ((Double) entry.getValue()).doubleValue();
			}

			if (test <= k) {
				return (Proposition)entry.getKey();
			}
		}
		// Reached only when there are no focal sets.
		return null;
	}
}
