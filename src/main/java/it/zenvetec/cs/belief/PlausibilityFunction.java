/*
 * Declares a plausibility function that accumulates values per proposition and converts to the
 * other representations.
 */
package it.zenvetec.cs.belief;

public interface PlausibilityFunction {
	public void addPlausibility(Proposition prop, double mass);

	public double getPlausibility(Proposition prop);

	public MassPotential toMassPotential();

	public BeliefFunction toBeliefFunction();

	public CommonalityFunction toCommonalityFunction();
}
