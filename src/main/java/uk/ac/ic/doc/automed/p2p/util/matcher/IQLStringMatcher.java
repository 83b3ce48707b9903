package uk.ac.ic.doc.automed.p2p.util.matcher;

/**
 * Matches IQL object names such as <<person,name>>: the scheme brackets are
 * left out of both strings before the pattern is looked for in the text.
 * Case-insensitive unless set otherwise.
 */
public class IQLStringMatcher implements TextMatcher {

	private boolean _caseSensitive = false;

	public IQLStringMatcher() {
	}

	public int perform(String pattern, String text) {
		// A null pattern or text counts as no match.
		if (pattern == null || text == null)
			return -1;
		String p = strip(pattern);
		String t = strip(text);
		if (!_caseSensitive) {
			p = p.toLowerCase();
			t = t.toLowerCase();
		}
		// The position is in the stripped text. For example, pattern "name" in "<<person,name>>"
		// gives 7, its index in "person,name".
		return t.indexOf(p);
	}

	private static String strip(String s) {
		// Every << and >> is removed, including those inside the text.
		return s.replace("<<", "").replace(">>", "").trim();
	}

	public boolean isCaseSensitive() {
		return _caseSensitive;
	}

	public void setCaseSensitivity(boolean caseSensitive) {
		_caseSensitive = caseSensitive;
	}
}
