/*
 * Shared comparison-operator tokens for SQL queries, each holding its operator text, so
 * GREATERTHANEQUAL carries ">=".
 */
package uk.ac.ic.doc.automed.wrappers;

/**
 * The comparison tokens of SQL queries.
 */
public class SQLQuery {

	public static final AutoMedQueryToken EQUAL = new AutoMedQueryToken("=");
	public static final AutoMedQueryToken GREATERTHAN = new AutoMedQueryToken(">");
	public static final AutoMedQueryToken GREATERTHANEQUAL = new AutoMedQueryToken(">=");
	public static final AutoMedQueryToken LESSTHAN = new AutoMedQueryToken("<");
	public static final AutoMedQueryToken LESSTHANEQUAL = new AutoMedQueryToken("<=");
}
