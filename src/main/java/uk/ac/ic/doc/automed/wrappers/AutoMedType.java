package uk.ac.ic.doc.automed.wrappers;

/**
 * A typed value: the type given to a new schema object, or a bound of a value range.
 */
public abstract class AutoMedType {

	/** True if the value is a number, so that doubleValue gives it. */
	public abstract boolean isNumeric();

	/** The value as a number; NaN when it is none. */
	public abstract double doubleValue();
}
