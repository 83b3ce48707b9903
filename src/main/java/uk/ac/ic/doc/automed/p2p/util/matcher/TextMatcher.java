package uk.ac.ic.doc.automed.p2p.util.matcher;

/**
 * A string matcher whose case sensitivity can be set.
 */
public interface TextMatcher extends StringMatcher {

	/**
	 * Applies to later perform calls.
	 */
	void setCaseSensitivity(boolean caseSensitive);
}
