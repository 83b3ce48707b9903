package it.zenvetec.cs.belief;

import java.util.Random;
import java.util.Set;

/**
 * Defines mass potentials (BPA).
 * 
 */

public interface MassPotential {
	/**
	 * Equality is by content, so implementations need a matching hashCode that gives equal
	 * potentials equal hashes.
	 */
	public boolean equals(Object m);

	/** Adds a specified amount of evidence to a proposition */
	public void addEvidence(Proposition prop, double mass);

	/**
	 * Retrieves the amount of evidence associated to the specified proposition.
	 * 
	 * @param prop
	 *            The proposition whose evidence is to be retrieved.
	 * @return The evidence associated to the specified proposition.
	 */
	public double getEvidence(Proposition prop);

	/**
	 * Normalizes the mass potential summing all the associated masses to 1 (if
	 * possible).
	 */
	public void normalize();

	/** Retrieves the set of focal sets of this mass potential. */
	public Set getFocalSets();

	/** Returns the frame in which this mass potential is defined. */
	public Frame getFrame();

	/** Returns the core of this mass potential. */
	public Proposition getCore();

	/**
	 * Conditions this mass potential on the specified proposition.
	 * 
	 * @param prop
	 *            A reference proposition.
	 */
	public void condition(Proposition prop);

	/**
	 * Applies a threshold to the mass potential. All masses less than the
	 * threshold are discarded.
	 * 
	 * @param threshold
	 *            The threshold to be applied.
	 */
	public void applyThreshold(double threshold);

	/**
	 * The belief of A is the total mass of the nonempty focal sets contained in A.
	 */
	public BeliefFunction toBeliefFunction();

	/**
	 * The plausibility of A is the total mass of the focal sets that intersect A.
	 */
	public PlausibilityFunction toPlausibilityFunction();

	/**
	 * The commonality of A is the total mass of the focal sets that contain A.
	 */
	public CommonalityFunction toCommonalityFunction();

	/** Picks a random focal set from the mass potential (Monte Carlo sampled). */
	public Proposition pick(Random ran);
}
