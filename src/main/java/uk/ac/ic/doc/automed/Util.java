package uk.ac.ic.doc.automed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * General static helpers: command-line tokenising, literal split and replace, lookup of the
 * toolkit's files, and IQL bag-of-tuples strings.
 */
public class Util {

	private Util() {
	}

	/**
	 * Splits a command line at white space. Text in double or single quotes is one token (the
	 * quotes dropped, so "" gives an empty token), and a backslash makes the next character plain.
	 */
	public static String[] tokenize(String line) {
		// cur is null between tokens and is created by the first character, escape or quote, so a
		// pair of empty quotes still yields an empty token.
		List tokens = new ArrayList();
		StringBuffer cur = null;
		char quote = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Escapes are handled before quotes, so they also work inside quotes. A lone backslash
			// at the end of the line is kept as a plain character.
			if (c == '\\' && i + 1 < line.length()) {
				if (cur == null)
					cur = new StringBuffer();
				cur.append(line.charAt(++i));
			} else if (quote != 0) {
				if (c == quote)
					quote = 0;
				else
					cur.append(c);
			} else if (c == '"' || c == '\'') {
				// A quote joins onto the text around it: ab"c d" gives the token "abc d". An
				// unclosed quote runs to the end of the line.
				quote = c;
				if (cur == null)
					cur = new StringBuffer();
			} else if (Character.isWhitespace(c)) {
				if (cur != null)
					tokens.add(cur.toString());
				cur = null;
			} else {
				if (cur == null)
					cur = new StringBuffer();
				cur.append(c);
			}
		}
		if (cur != null)
			tokens.add(cur.toString());
		// For example, a "b c" d\ e '' gives the tokens a, b c, d e and an empty token.
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}

	/** Splits at each occurrence of the literal delimiter, keeping empty parts. */
	public static String[] split(String s, String delimiter) {
		// A limit of -1 keeps trailing empty parts: splitting "a,," at "," gives "a", "" and "",
		// whereas String.split with 0 would drop the last two.
		return split(s, delimiter, -1);
	}

	/** As split(s, delimiter), into at most limit parts when limit is positive. */
	public static String[] split(String s, String delimiter, int limit) {
		// Pattern.quote makes the delimiter literal, so "." or "|" splits only at that character.
		return s.split(Pattern.quote(delimiter), limit);
	}

	/** Replaces each occurrence of the literal text. */
	public static String replaceAll(String s, String text, String replacement) {
		// This is a literal replacement, not a regular expression, despite the name.
		return s.replace(text, replacement);
	}

	/** See getAutoMedFile(String, String, Object); the context is the class of that name. */
	public static InputStream getAutoMedFile(String fileName, String className)
			throws FileNotFoundException {
		Class cls = Util.class;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// looked up through this class's loader instead
		}
		// No dir is given, so the file is looked for under fileName alone.
		return getAutoMedFile(null, fileName, cls);
	}

	/**
	 * Opens a file of the toolkit: dir/fileName in the working directory, else the class path
	 * resource dir/fileName, else the resource fileName beside the context class (the context is a
	 * Class or an object of it).
	 */
	public static InputStream getAutoMedFile(String dir, String fileName, Object context)
			throws FileNotFoundException {
		String path = (dir == null || dir.length() == 0) ? fileName : dir + "/" + fileName;
		File f = new File(path);
		// A file in the working directory wins over a class path resource of the same name.
		if (f.isFile())
			return new FileInputStream(f);
		Class cls = (context instanceof Class) ? (Class) context
				: (context != null ? context.getClass() : Util.class);
		// The leading "/" makes this lookup absolute from the class path root, while the bare
		// fileName below resolves in the context class's package. For example, dir "conf" and file
		// "x.txt" try conf/x.txt, then /conf/x.txt, then x.txt beside the class.
		InputStream is = cls.getResourceAsStream("/" + path);
		if (is == null)
			is = cls.getResourceAsStream(fileName);
		if (is == null)
			throw new FileNotFoundException(path);
		return is;
	}

	/**
	 * Prints what DSR.executeStatement returned for a statement that failed (a Throwable), with
	 * the statement.
	 */
	public static void printSQLFeedback(Object result, PrintStream ps, String sql) {
		if (result instanceof Throwable)
			ps.println("SQL failed: " + result);
		// The statement is printed whatever the result; a result that is not a Throwable adds
		// nothing.
		ps.println("  statement: " + sql);
	}

	/**
	 * The IQL bag of tuples of the list's elements: each element that is a Collection, an array
	 * or a Map (its values) becomes a tuple {a,b,...}; text is quoted, e.g. [{'p1','s1'},{'p2','s2'}].
	 */
	public static String createIQLString(List tuples) {
		// An empty list gives "[]", and a Map's items follow its own iteration order.
		StringBuffer sb = new StringBuffer("[");
		for (Iterator it = tuples.iterator(); it.hasNext();) {
			Object t = it.next();
			Collection items;
			if (t instanceof Map)
				items = ((Map) t).values();
			else if (t instanceof Object[])
				items = java.util.Arrays.asList((Object[]) t);
			else if (t instanceof Collection)
				items = (Collection) t;
			else
				items = java.util.Collections.singletonList(t);
			sb.append('{');
			for (Iterator i = items.iterator(); i.hasNext();) {
				Object v = i.next();
				// Numbers are written bare; everything else, null included, is quoted as
				// String.valueOf renders it.
				if (v instanceof Number)
					sb.append(v);
				else
					sb.append('\'').append(String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
				if (i.hasNext())
					sb.append(',');
			}
			sb.append('}');
			if (it.hasNext())
				sb.append(',');
		}
		return sb.append(']').toString();
	}

	/**
	 * The tuples of an IQL bag of tuples as written by createIQLString, each as its items without
	 * quotes joined by commas: [{'p1',8080},{'p2',1}] gives {"p1,8080", "p2,1"}. Null for null.
	 */
	public static String[] parseIQLString(String iql) {
		if (iql == null)
			return null;
		List tuples = new ArrayList();
		StringBuffer cur = null;
		boolean inQuote = false;
		for (int i = 0; i < iql.length(); i++) {
			char c = iql.charAt(i);
			if (inQuote) {
				// Inside quotes a backslash keeps the next character, which undoes
				// createIQLString's escapes.
				if (c == '\\' && i + 1 < iql.length())
					cur.append(iql.charAt(++i));
				else if (c == '\'')
					inQuote = false;
				else
					cur.append(c);
			} else if (c == '{') {
				cur = new StringBuffer();
			} else if (c == '}' && cur != null) {
				tuples.add(cur.toString());
				cur = null;
			} else if (cur != null) {
				if (c == '\'')
					inQuote = true;
				else if (!Character.isWhitespace(c))
					cur.append(c);
			}
		}
		return (String[]) tuples.toArray(new String[tuples.size()]);
	}
}
