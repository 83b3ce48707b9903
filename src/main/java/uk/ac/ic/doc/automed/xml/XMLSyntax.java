package uk.ac.ic.doc.automed.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexical rules of XML 1.0 used by XMLWriter and XMLReader: names, legal characters, escaping of
 * character data and attribute values, and CDATA sections.
 */
public class XMLSyntax {

	private XMLSyntax() {
	}

	/** The Char production of XML 1.0. */
	private static boolean isXMLChar(int c) {
		// Surrogates 0xD800-0xDFFF, 0xFFFE and 0xFFFF fall outside every range, so a lone
		// surrogate that codePointAt returns is rejected.
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
	}

	private static boolean isNameStartChar(int c) {
		return c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	private static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/** Throws XMLSyntaxException unless name is an XML Name. */
	public static void checkXMLName(String name) throws XMLSyntaxException {
		if (name == null || name.length() == 0)
			throw new XMLSyntaxException("An XML name cannot be empty");
		// Steps by code point, so a surrogate pair is checked as one character. The position in
		// the message is the char index plus one.
		for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
			int c = name.codePointAt(i);
			// Only the first character must be a NameStartChar: "a1" passes, while "1a" fails at
			// character 1.
			if (i == 0 ? !isNameStartChar(c) : !isNameChar(c))
				throw new XMLSyntaxException("\"" + name + "\" is not a valid XML name (character "
						+ (i + 1) + ")");
		}
	}

	/** Throws IlegleXMLCharacterException at the first character XML does not allow. */
	private static void checkChars(String s) throws XMLSyntaxException {
		for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
			int c = s.codePointAt(i);
			if (!isXMLChar(c))
				throw new IlegleXMLCharacterException("Character 0x" + Integer.toHexString(c)
						+ " at position " + i + " is not allowed in XML");
		}
	}

	/** Escapes &, <, " and ' for a value in double quotes; illegal characters throw. */
	public static String protectAttributeValue(String value) throws XMLSyntaxException {
		// Checking first means an illegal character throws rather than being written escaped. '>'
		// is legal in an attribute value, so it is left as it is.
		checkChars(value);
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Escapes &, < and > in character data. */
	public static String protectCharData(String text) {
		// Nothing is checked here. Escaping '>' keeps "]]>" out of character data.
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Throws when the text has a character XML does not allow (CDATA escapes nothing). */
	public static void checkCDATA(String text) throws XMLSyntaxException {
		checkChars(text);
	}

	/**
	 * Splits the text after each "]]" that begins a "]]>", so that no part holds "]]>" and each
	 * can go in its own CDATA section: "a]]>b" gives "a]]" and ">b".
	 */
	public static String[] splitCDATA(String text) {
		List parts = new ArrayList();
		// Example: "a]]>b]]>c" gives "a]]", ">b]]" and ">c". Text without "]]>", including empty
		// text, gives one part.
		int last = 0, pos = text.indexOf("]]>");
		while (pos != -1) {
			parts.add(text.substring(last, pos + 2));
			// The '>' of each "]]>" starts the next part.
			last = pos + 2;
			pos = text.indexOf("]]>", last);
		}
		parts.add(text.substring(last));
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	/** The text with control and non-ASCII characters written as \n, \t, \r or \\uXXXX. */
	public static String getAsciiEscapeString(String s) {
		if (s == null)
			return "null";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') sb.append("\\n");
			else if (c == '\t') sb.append("\\t");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\\') sb.append("\\\\");
			else if (c < 0x20 || c > 0x7E) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The exception's class and message, each line after the first indented; with causes, each
	 * cause follows on its own "caused by" line.
	 */
	public static String getFullExceptionMessage(Throwable t, String indent, boolean withCauses) {
		StringBuffer sb = new StringBuffer();
		// Without causes, the loop ends after t itself.
		for (Throwable c = t; c != null; c = withCauses ? c.getCause() : null) {
			if (c != t)
				sb.append('\n').append(indent).append("caused by: ");
			sb.append(c.getClass().getName());
			if (c.getMessage() != null)
				sb.append(": ").append(c.getMessage().replace("\n", "\n" + indent));
			// A cause that is its own cause ends the loop.
			if (c.getCause() == c)
				break;
		}
		return sb.toString();
	}
}
