package uk.ac.ic.doc.automed.wrappers;

/**
 * A comparison operator of a query (=, &lt;, &lt;=, &gt;, &gt;=); the constants are in SQLQuery.
 * Two tokens are equal when their operator text is.
 */
public class AutoMedQueryToken {

	private String operator;

	public AutoMedQueryToken(String operator) {
		this.operator = operator;
	}

	public String toString() {
		return operator;
	}

	public boolean equals(Object o) {
		// The operator must not be null: equals and hashCode dereference it.
		return o instanceof AutoMedQueryToken && operator.equals(((AutoMedQueryToken) o).operator);
	}

	public int hashCode() {
		return operator.hashCode();
	}
}
