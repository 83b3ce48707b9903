package uk.ac.ic.doc.automed.xml;

import org.xml.sax.Locator;

/**
 * One SAX event queued by XMLReader: its type (XMLifyConstants START_DOCUMENT to SAX_ERROR), a name
 * and a datum (the attributes, characters, or the exception of an error), and where in the
 * document it happened.
 */
public class XMLToken {

	/**
	 * Indexed by the type constant, so this order must match the constants. Index 0 is only the
	 * fallback name.
	 */
	private static final String[] TYPE_NAMES = {"UNKNOWN", "START_DOCUMENT", "END_DOCUMENT",
			"START_ELEMENT", "END_ELEMENT", "CHARACTERS", "IGNORABLE_WHITESPACE",
			"PROCESSING_INSTRUCTION", "NOTATION_DECL", "UNPARSED_ENTITY_DECL", "WARNING", "ERROR",
			"FATAL_ERROR", "SAX_ERROR"};

	public final int type;
	public final String name;
	public final Object datum;
	private final String location;

	public XMLToken(Locator locator, int type, String name, Object datum) {
		this.type = type;
		this.name = name;
		this.datum = datum;
		// Without a locator the location is empty, and toString ends in " at ".
		this.location = (locator == null) ? "" : locator.getSystemId() + ":" + locator.getLineNumber()
				+ ":" + locator.getColumnNumber();
	}

	public static String getTypeName(int type) {
		// 0 and out-of-range types print as UNKNOWN(n): 20 gives "UNKNOWN(20)".
		return (type > 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : TYPE_NAMES[0] + "(" + type + ")";
	}

	public String toString() {
		return getTypeName(type) + (name == null ? "" : " " + name) + " at " + location;
	}
}
