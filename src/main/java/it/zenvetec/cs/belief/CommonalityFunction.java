/*
 * Declares a commonality function that accumulates values per proposition and converts to the
 * other representations.
 */
package it.zenvetec.cs.belief;

public interface CommonalityFunction {
	public void addCommonality(Proposition prop, double mass);

	public double getCommonality(Proposition prop);

	public MassPotential toMassPotential();

	public PlausibilityFunction toPlausibilityFunction();

	public BeliefFunction toBeliefFunction();
}
