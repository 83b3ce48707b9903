package uk.ac.ic.doc.automed.wrappers;

import java.io.InputStream;
import java.net.URL;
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
 * Wrapper of a BibTeX file. Each entry (<code>@article{key, title = {..}, year = 2001}</code>)
 * is an instance of its entry type, identified by its key; its fields are its attributes.
 * <code>&lt;&lt;article&gt;&gt;</code> gives the keys of the articles,
 * <code>&lt;&lt;article,title&gt;&gt;</code> the pairs of key and title.
 */
public class BibTeXWrapper extends AutoMedWrapper {

	static {
		AutoMedWrapper.registerWrapper(BibTeXWrapper.class, Protocol.assertProtocol("bibtex"),
				BibTeXWrapper.class.getName(), "file:");
	}

	/** The entries in file order: each a map of "type", "key" and the fields (lower case names). */
	private List entries;

	public BibTeXWrapper() {
	}

	public BibTeXWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	/** The entries read from the file. */
	List getEntries() {
		return entries;
	}

	/**
	 * Reads the file at the url.
	 */
	protected void connect() throws DataSourceException {
		try {
			InputStream in = new URL(url).openStream();
			String text = new String(in.readAllBytes(), "UTF-8");
			in.close();
			entries = parse(text);
		} catch (DataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceException("Cannot read the BibTeX file " + url, e);
		}
	}

	/** The entries of a BibTeX text; @comment, @preamble and @string blocks are skipped. */
	static List parse(String t) throws DataSourceException {
		List result = new ArrayList();
		int i = 0;
		while ((i = t.indexOf('@', i)) >= 0) {
			int open = i + 1;
			while (open < t.length() && t.charAt(open) != '{' && t.charAt(open) != '(')
				open++;
			if (open >= t.length())
				break;
			String type = t.substring(i + 1, open).trim().toLowerCase();
			int end = matching(t, open);
			String body = t.substring(open + 1, end);
			i = end + 1;
			if (type.equals("comment") || type.equals("preamble") || type.equals("string"))
				continue;
			Map entry = new LinkedHashMap();
			entry.put("type", type);
			List parts = split(body);
			entry.put("key", ((String) parts.get(0)).trim());
			for (int p = 1; p < parts.size(); p++) {
				String f = (String) parts.get(p);
				int eq = f.indexOf('=');
				if (eq < 0)
					continue;
				entry.put(f.substring(0, eq).trim().toLowerCase(), value(f.substring(eq + 1).trim()));
			}
			result.add(entry);
		}
		return result;
	}

	/** Index of the bracket closing the one ({ or () at open. */
	private static int matching(String t, int open) throws DataSourceException {
		char o = t.charAt(open), close = o == '{' ? '}' : ')';
		int depth = 0;
		for (int j = open; j < t.length(); j++) {
			char c = t.charAt(j);
			if (c == o)
				depth++;
			else if (c == close)
				depth--;
			if (depth == 0)
				return j;
		}
		throw new DataSourceException("Unclosed BibTeX entry at " + open);
	}

	/** The body split at the commas outside braces and quotes. */
	private static List split(String body) {
		List parts = new ArrayList();
		int depth = 0, from = 0;
		boolean quoted = false;
		for (int j = 0; j < body.length(); j++) {
			char c = body.charAt(j);
			if (c == '{')
				depth++;
			else if (c == '}')
				depth--;
			else if (c == '"' && depth == 0)
				quoted = !quoted;
			else if (c == ',' && depth == 0 && !quoted) {
				parts.add(body.substring(from, j));
				from = j + 1;
			}
		}
		if (body.substring(from).trim().length() > 0)
			parts.add(body.substring(from));
		return parts;
	}

	/** A field value without its outer braces or quotes, inner braces dropped, white space collapsed. */
	private static String value(String v) {
		if ((v.startsWith("{") && v.endsWith("}")) || (v.startsWith("\"") && v.endsWith("\"")))
			v = v.substring(1, v.length() - 1);
		return v.replace("{", "").replace("}", "").replaceAll("\\s+", " ").trim();
	}

	/**
	 * <code>&lt;&lt;type&gt;&gt;</code>: the keys of the entries of that type;
	 * <code>&lt;&lt;type,field&gt;&gt;</code>: the pairs of key and value of the entries having
	 * the field (a number for a field written as a number).
	 */
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		if (!q.root().isScheme())
			throw new DataSourceException("The BibTeX wrapper answers single schemes only: " + q);
		String[] items = ((SchemeInfo) q.root().data()).getSchemeItems();
		List result = new ArrayList();
		for (int i = 0; i < entries.size(); i++) {
			Map e = (Map) entries.get(i);
			if (!e.get("type").equals(items[0]))
				continue;
			Cell key = new Cell(Cell.STRING, "'" + e.get("key") + "'");
			if (items.length == 1) {
				result.add(key);
			} else if (e.containsKey(items[1])) {
				String v = (String) e.get(items[1]);
				Cell value = v.matches("-?[0-9]+") ? new Cell(Cell.INTEGER, v)
						: new Cell(Cell.STRING, "'" + v + "'");
				List pair = new ArrayList();
				pair.add(key);
				pair.add(value);
				result.add(ASG.toASGTuple(pair).root());
			}
		}
		return ASG.toASGList(result);
	}

	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new BibTeXWrapperFactory();
	}

	public String getProtocolName() {
		return "bibtex";
	}
}
