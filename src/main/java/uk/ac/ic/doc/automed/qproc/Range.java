package uk.ac.ic.doc.automed.qproc;

import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * A range of values between two typed bounds.
 */
public class Range {

	private AutoMedType lower;
	private AutoMedType upper;

	/**
	 * Both bounds are kept as given, without being put in order.
	 */
	public Range(AutoMedType lower, AutoMedType upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public AutoMedType getLower() {
		return lower;
	}

	public AutoMedType getUpper() {
		return upper;
	}
}
