package uk.ac.ic.doc.automed.wrappers;

/**
 * A string value, also used to name the type of a schema object (e.g. "int").
 */
public class AutoMedString extends AutoMedType {

	private String value;

	public AutoMedString(String value) {
		this.value = value;
	}

	public boolean isNumeric() {
		return false;
	}

	public double doubleValue() {
		// NaN makes every numeric comparison with this value false.
		return Double.NaN;
	}

	public String toString() {
		return value;
	}

	public boolean equals(Object o) {
		// String.valueOf turns null into "null", so two null values are equal, and a null value
		// equals the string "null".
		return o instanceof AutoMedString && String.valueOf(value).equals(String.valueOf(((AutoMedString) o).value));
	}

	public int hashCode() {
		return String.valueOf(value).hashCode();
	}
}
