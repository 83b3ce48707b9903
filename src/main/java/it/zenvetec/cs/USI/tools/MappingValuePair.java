package it.zenvetec.cs.USI.tools;

/**
 * A mapping (the index of a relationship in the frame) with the value it was given, for example
 * its plausibility or belief.
 */
public class MappingValuePair {
	private final int mapping;
	private final double value;

	public MappingValuePair(int mapping, double value) {
		this.mapping = mapping;
		this.value = value;
	}

	public int getMapping() {
		return mapping;
	}

	public double getValue() {
		return value;
	}

	public String toString() {
		// Gives, for example, "3:0.25" for mapping 3 with value 0.25.
		return mapping + ":" + value;
	}
}
