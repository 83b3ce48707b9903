package uk.ac.ic.doc.automed.p2p.util.matcher;

/**
 * Matches a pattern string within a text.
 */
public interface StringMatcher {

	/**
	 * @return the position of the match in the text, or -1 when the pattern does not match
	 */
	int perform(String pattern, String text);

	/**
	 * Whether upper and lower case are told apart when matching.
	 */
	boolean isCaseSensitive();
}
