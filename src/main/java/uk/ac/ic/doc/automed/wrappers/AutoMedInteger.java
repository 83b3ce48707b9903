/*
 * Keeps an integer as a long with a bit width that only getBits reports; doubleValue and toString
 * give the plain value.
 */
package uk.ac.ic.doc.automed.wrappers;

/**
 * An integer value of a given bit width (e.g. 32).
 */
public class AutoMedInteger extends AutoMedType {

	private long value;
	private int bits;

	public AutoMedInteger(int value, int bits) {
		this.value = value;
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}

	public boolean isNumeric() {
		return true;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Equality ignores the bit width, so 5 of 32 bits equals 5 of 64 bits, in keeping with
	 * hashCode.
	 */
	public boolean equals(Object o) {
		return o instanceof AutoMedInteger && ((AutoMedInteger) o).value == value;
	}

	public int hashCode() {
		return Long.hashCode(value);
	}
}
