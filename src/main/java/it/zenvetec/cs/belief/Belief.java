/*
 * Combines mass potentials with the conjunctive part of Dempster's rule. Each focal set of the
 * first potential is paired with each focal set of the second, and the product of their masses is
 * added to their intersection in a new TreeMassPotential over the first potential's frame. No
 * normalization follows, so mass on empty intersections stays on the empty proposition. The array
 * overload folds these pairwise combinations from left to right.
 */
package it.zenvetec.cs.belief;

import java.util.Iterator;

/**
 * Implements belief combination based on Dempster's rule of combination.
 * 
 */

public class Belief {
	/**
	 * Only static methods are offered, so instances are never needed.
	 */
	private Belief() {

	}

	public static MassPotential combine(MassPotential m1, MassPotential m2) {
		if (m1 == null && m2 == null) {
			return null;
		}
		// The non-null argument is returned itself, not a combined copy.
		if (m1 == null && m2 != null) {
			return m2;
		}
		if (m1 != null && m2 == null) {
			return m1;
		}

		// focal sets of m1
		Iterator i1 = m1.getFocalSets().iterator();
		Iterator i2 = null;

		Proposition prop1 = null;
		Proposition prop2 = null;

		MassPotential tmpResult = new TreeMassPotential(m1.getFrame());

		while (i1.hasNext()) {
			prop1 = (Proposition) i1.next();
			// focal sets of m2
			i2 = m2.getFocalSets().iterator();
			while (i2.hasNext()) {
				prop2 = (Proposition) i2.next();

				double evidence;
				// A NaN mass on one side is ignored and the other side's mass is used alone.
				if (Double.isNaN(m2.getEvidence(prop2))) {
					evidence = m1.getEvidence(prop1);
				} else if (Double.isNaN(m1.getEvidence(prop1))) {
					evidence = m2.getEvidence(prop2);
				} else {
					evidence = m1.getEvidence(prop1) * m2.getEvidence(prop2);
				}
				tmpResult.addEvidence(prop1.intersect(prop2), evidence);
			}
		}
		return tmpResult;
	}

	/**
	 * For three potentials this computes combine(combine(p0, p1), p2); a single element is
	 * returned unchanged.
	 */
	public static MassPotential combine(MassPotential[] pot) {
		if (pot.length == 0) {
			return null;
		}
		if (pot.length == 1) {
			return pot[0];
		}

		MassPotential tmpResult = pot[0];

		for (int i = 1; i < pot.length; i++) {
			tmpResult = combine(tmpResult, pot[i]);
		}

		return tmpResult;
	}

}
