package it.zenvetec.cs.belief;

/**
 * Belief view of a body of evidence. The to* methods convert it to the other representations.
 */
public interface BeliefFunction {
	public void addBelief(Proposition prop, double mass);

	public double getBelief(Proposition prop);

	/**
	 * Converts this belief function into a MassPotential data structure.
	 * 
	 * @return The mass potential representing the BPA associated to this
	 *         belief function.
	 */
	public MassPotential toMassPotential();

	public PlausibilityFunction toPlausibilityFunction();

	public CommonalityFunction toCommonalityFunction();
}
