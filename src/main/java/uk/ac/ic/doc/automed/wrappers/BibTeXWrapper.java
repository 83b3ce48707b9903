/*
 * Reads a BibTeX file whole when connecting, parses it into insertion-ordered maps of type, key
 * and field, and answers scheme queries from those maps. Built from an access method, the
 * superclass constructor runs initialiseWrapper, which calls connect and so parse; built through
 * the no-argument constructor, the caller sets url before connect.
 */
package uk.ac.ic.doc.automed.wrappers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;

/**
 * Wrapper over a BibTeX file (url file:...): its entries by type (article, inproceedings, ...)
 * with their fields. The extent of &lt;&lt;type&gt;&gt; is the list of the keys of the entries of that
 * type; that of &lt;&lt;type,field&gt;&gt; is the list of {key, value} of the entries that have the field.
 */
public class BibTeXWrapper extends AutoMedWrapper {

	static {
		// The driver registered is this class's own name and there is no url prefix, so
		// registeredClass picks this wrapper only for an access method whose driver names this
		// class.
		AutoMedWrapper.registerWrapper(BibTeXWrapper.class, Protocol.assertProtocol("bibtex"),
				BibTeXWrapper.class.getName(), null);
	}

	/** type -> (key -> (field -> value)), in file order */
	private Map entries;

	public BibTeXWrapper() {
	}

	public BibTeXWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	/**
	 * Reads the entries of the file.
	 */
	protected void connect() throws DataSourceException {
		try (InputStream in = new URL(url).openStream()) {
			entries = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (DataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceException("Cannot read the BibTeX file " + url, e);
		}
	}

	/** type -> (key -> (field -> value)) */
	Map getEntries() {
		return entries;
	}

	static Map parse(String text) throws DataSourceException {
		Map result = new LinkedHashMap();
		int i = 0;
		// Each '@' starts an entry; since i jumps past the closing brace, an '@' inside a body
		// does not.
		while ((i = text.indexOf('@', i)) >= 0) {
			int open = text.indexOf('{', i);
			if (open < 0)
				break;
			// "@Article {" gives type "article".
			String type = text.substring(i + 1, open).trim().toLowerCase();
			int close = matching(text, open);
			String body = text.substring(open + 1, close);
			i = close + 1;
			// These entries are skipped whole; @string macros are not expanded, so a bare value
			// naming one stays as its name.
			if (type.equals("comment") || type.equals("preamble") || type.equals("string"))
				continue;
			int comma = body.indexOf(',');
			// Without a comma the whole body is the key and the entry has no fields.
			String key = (comma < 0 ? body : body.substring(0, comma)).trim();
			Map fields = new LinkedHashMap();
			int p = comma < 0 ? body.length() : comma + 1;
			while (p < body.length()) {
				int eq = body.indexOf('=', p);
				if (eq < 0)
					break;
				String name = body.substring(p, eq).trim().toLowerCase();
				int v = eq + 1;
				while (v < body.length() && Character.isWhitespace(body.charAt(v)))
					v++;
				String value;
				// The matching brace keeps nested braces: title = {The {TeX} Book} gives "The
				// {TeX} Book".
				if (v < body.length() && body.charAt(v) == '{') {
					int end = matching(body, v);
					value = body.substring(v + 1, end);
					p = end + 1;
				} else if (v < body.length() && body.charAt(v) == '"') {
					// A quoted value ends at the next double quote.
					int end = body.indexOf('"', v + 1);
					if (end < 0)
						throw new DataSourceException("Unterminated value of " + name + " in entry " + key);
					value = body.substring(v + 1, end);
					p = end + 1;
				} else {
					int end = body.indexOf(',', v);
					if (end < 0)
						end = body.length();
					value = body.substring(v, end).trim();
					p = end;
				}
				// Multi-line values become one line; a repeated field name keeps its later value.
				fields.put(name, value.replaceAll("\\s+", " ").trim());
				// Text after the value up to the next comma is dropped.
				int next = body.indexOf(',', p);
				p = next < 0 ? body.length() : next + 1;
			}
			Map ofType = (Map) result.get(type);
			if (ofType == null) {
				ofType = new LinkedHashMap();
				result.put(type, ofType);
			}
			// A repeated key of a type replaces the fields but keeps the first entry's place in
			// file order.
			ofType.put(key, fields);
		}
		return result;
	}

	/**
	 * Expects a '{' at open and counts depth: for "{a{b}c}" from 0 depth goes 1, 2, 1, 0 and 6 is
	 * returned.
	 */
	private static int matching(String s, int open) throws DataSourceException {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			if (s.charAt(i) == '{')
				depth++;
			else if (s.charAt(i) == '}' && --depth == 0)
				return i;
		}
		// One unbalanced entry makes the whole file fail to connect.
		throw new DataSourceException("Unbalanced braces in BibTeX text at " + open);
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new BibTeXWrapperFactory();
	}

	public String getProtocolName() {
		return "bibtex";
	}

	/**
	 * Answers &lt;&lt;type&gt;&gt; and &lt;&lt;type,field&gt;&gt;.
	 */
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		if (!q.root().isScheme())
			throw new DataSourceException("The BibTeX wrapper answers only schemes: " + q);
		String[] parts = ((SchemeInfo) q.root().data()).getSchemeItems();
		// Types were lowercased in parse, so only a lowercase type in the scheme is found.
		Map ofType = (Map) entries.get(parts[0].trim());
		if (ofType == null)
			throw new NotFoundException("No entries of type " + parts[0].trim() + " in " + url);
		List cells = new ArrayList();
		for (Object o : ofType.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Cell key = new Cell(Cell.STRING, "'" + e.getKey() + "'");
			// For <<type,field>> entries without the field are left out; field names were
			// lowercased too.
			if (parts.length == 1) {
				cells.add(key);
			} else {
				String value = (String) ((Map) e.getValue()).get(parts[1].trim());
				if (value != null) {
					List pair = new ArrayList();
					pair.add(key);
					pair.add(new Cell(Cell.STRING, "'" + value + "'"));
					cells.add(ASG.toASGTuple(pair).root());
				}
			}
		}
		// The cells keep the file order of the entries.
		return ASG.toASGList(cells);
	}
}
