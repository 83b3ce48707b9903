package uk.ac.evmerel.dcs.automed.qproc.iql;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Scanner of IQL text for QParser. Token values are the token texts (Strings).
 * <ul>
 * <li>Outside schemes: brackets <code>[ ] ( ) { } {| |} &lt;| |&gt;</code>, <code>, ; |</code>,
 * <code>&lt;-</code>, <code>-&gt;</code>, <code>=</code> (and <code>==</code>), the infix operators
 * <code>++ -- + - * / &lt; &gt; &lt;= &gt;= &lt;&gt;</code> and the words <code>union intersect and or</code>,
 * the keywords <code>let in lambda</code> (also <code>\</code>), numbers (a <code>-</code> right
 * before a digit where no operand ends is a sign), quoted strings (a quoted
 * <code>'yyyy-mm-dd hh:mm:ss'</code> is a date), <code>$</code>system variables, <code>_</code>,
 * lower-case names (variables and functions) and capitalised names (constructors).</li>
 * <li>A scheme <code>&lt;&lt;a,b&gt;&gt;</code>: items are names, numbers, strings, nested schemes and
 * colon-joined names (<code>rdfs:Domain</code>); any other run of characters is one item, a URI
 * (<code>http://a.org/f#P</code>) too.</li>
 * <li>A colon outside a scheme starts the qualifier <code>:peer:schema:model:construct:</code> in
 * front of a scheme: the text between its five colons are names. After that scheme a colon and a
 * name give its type; a colon with no name after it is skipped.</li>
 * </ul>
 */
public class QLexer implements Scanner {

	private final String in;
	private int pos = 0;
	/** 0: expression, 1: inside a qualifier, 2: inside a scheme */
	private int mode = 0;
	private int qualColons = 0;
	private int schemeDepth = 0;
	private boolean qualifiedScheme = false;
	private boolean typeColonPending = false;
	/**
	 * Whether the last token ends an operand. This decides if "-" before a digit is a sign: "x -1"
	 * gives x, OP and 1, while "(-1" gives the INTEGER -1.
	 */
	private boolean operandEnded = false;
	private int lastStart = 0;
	private String lastText = null;

	public QLexer(String text) {
		this.in = text;
	}

	/** Start offset of the last token read. */
	public int lastPosition() {
		return lastStart;
	}

	/** Text of the last token read, null at end of input. */
	public String lastText() {
		return lastText;
	}

	public Symbol next_token() throws ParseException {
		Symbol s = scan();
		lastStart = s.left;
		// At end of input the text is null and the offset is the input length.
		lastText = (s.sym == sym.EOF) ? null : in.substring(s.left, s.right);
		operandEnded = endsOperand(s.sym);
		return s;
	}

	private static boolean endsOperand(int t) {
		switch (t) {
		case sym.VAR: case sym.CONSTRUCTOR: case sym.SYSVAR: case sym.UNDERSCORE: case sym.INTEGER:
		case sym.FLOAT: case sym.STRING: case sym.DATE: case sym.QNAME: case sym.RPAREN: case sym.RBRACK:
		case sym.RBRACE: case sym.RBAG: case sym.RSET: case sym.RSCHEME:
			return true;
		default:
			return false;
		}
	}

	private Symbol tok(int type, int start, int end) {
		pos = end;
		return new Symbol(type, start, end, in.substring(start, end));
	}

	private Symbol tok(int type, int start, int end, String value) {
		pos = end;
		return new Symbol(type, start, end, value);
	}

	private boolean at(String s) {
		return in.startsWith(s, pos);
	}

	private char peek(int k) {
		return pos + k < in.length() ? in.charAt(pos + k) : '\0';
	}

	private Symbol scan() throws ParseException {
		if (mode == 1)
			return scanQualifier();
		// After a qualified scheme closes, a colon directly after ">>" gives a COLON only if a
		// letter or "_" follows; otherwise it is dropped. This runs before whitespace is skipped,
		// so a colon after a space is not taken as a type.
		if (mode != 2 && typeColonPending) {
			typeColonPending = false;
			if (at(":")) {
				if (Character.isLetter(peek(1)) || peek(1) == '_')
					return tok(sym.COLON, pos, pos + 1);
				pos++;
			}
		}
		while (pos < in.length() && Character.isWhitespace(in.charAt(pos)))
			pos++;
		if (pos >= in.length())
			return new Symbol(sym.EOF, pos, pos, null);
		return mode == 2 ? scanScheme() : scanExpression();
	}

	private Symbol scanQualifier() throws ParseException {
		int start = pos;
		if (at(":")) {
			// The opening colon counted as 1, so the fifth colon of :peer:schema:model:construct:
			// ends the qualifier and marks the next scheme as qualified.
			if (++qualColons == 5) {
				mode = 0;
				qualifiedScheme = true;
			}
			return tok(sym.COLON, pos, pos + 1);
		}
		int end = pos;
		// A qualifier name runs to the next colon or "<<" and may contain spaces; it is trimmed.
		while (end < in.length() && in.charAt(end) != ':' && !in.startsWith("<<", end))
			end++;
		if (in.substring(start, end).trim().length() == 0) {
			pos = end;
			// A run of whitespace alone is skipped. An empty name, at "<<" or at end of input,
			// leaves qualifier mode.
			if (end == start) // unfinished qualifier: the parser reports what follows
				mode = 0;
			return scan();
		}
		pos = end;
		return new Symbol(sym.QNAME, start, end, in.substring(start, end).trim());
	}

	private Symbol scanExpression() throws ParseException {
		int p = pos;
		char c = in.charAt(p);
		switch (c) {
		case '<':
			if (at("<<")) {
				mode = 2;
				// Depth is reset to 1 on entering a scheme from an expression.
				schemeDepth = 1;
				return tok(sym.LSCHEME, p, p + 2);
			}
			if (at("<-")) return tok(sym.LARROW, p, p + 2);
			if (at("<|")) return tok(sym.LSET, p, p + 2);
			if (at("<=") || at("<>")) return tok(sym.OP, p, p + 2);
			return tok(sym.OP, p, p + 1);
		case '>':
			if (at(">=")) return tok(sym.OP, p, p + 2);
			return tok(sym.OP, p, p + 1);
		case '|':
			if (at("|>")) return tok(sym.RSET, p, p + 2);
			if (at("|}")) return tok(sym.RBAG, p, p + 2);
			return tok(sym.BAR, p, p + 1);
		case '{':
			if (at("{|")) return tok(sym.LBAG, p, p + 2);
			return tok(sym.LBRACE, p, p + 1);
		case '}': return tok(sym.RBRACE, p, p + 1);
		case '[': return tok(sym.LBRACK, p, p + 1);
		case ']': return tok(sym.RBRACK, p, p + 1);
		case '(': return tok(sym.LPAREN, p, p + 1);
		case ')': return tok(sym.RPAREN, p, p + 1);
		case ',': return tok(sym.COMMA, p, p + 1);
		case ';': return tok(sym.SEMI, p, p + 1);
		case '\\': return tok(sym.LAMBDA, p, p + 1);
		case '=':
			// "==" is read as "=".
			if (at("==")) return tok(sym.EQUAL, p, p + 2, "=");
			return tok(sym.EQUAL, p, p + 1);
		case '-':
			if (at("->")) return tok(sym.ARROW, p, p + 2);
			if (at("--")) return tok(sym.OP, p, p + 2);
			// number() starts the token at pos, so the sign is part of its text.
			if (Character.isDigit(peek(1)) && !operandEnded) return number(p + 1);
			return tok(sym.OP, p, p + 1);
		case '+':
			if (at("++")) return tok(sym.OP, p, p + 2);
			return tok(sym.OP, p, p + 1);
		case '*': case '/':
			return tok(sym.OP, p, p + 1);
		case '\'':
			return quoted(p, true);
		case ':':
			mode = 1;
			qualColons = 1;
			return tok(sym.COLON, p, p + 1);
		case '$': {
			// A "$" with no name after it is a SYSVAR of just "$".
			int e = nameEnd(p + 1);
			return tok(sym.SYSVAR, p, e);
		}
		default:
			if (Character.isDigit(c))
				return number(p);
			if (Character.isLetter(c) || c == '_') {
				int e = nameEnd(p);
				String w = in.substring(p, e);
				if (w.equals("_")) return tok(sym.UNDERSCORE, p, e);
				if (w.equals("let")) return tok(sym.LET, p, e);
				if (w.equals("in")) return tok(sym.IN, p, e);
				if (w.equals("lambda")) return tok(sym.LAMBDA, p, e);
				if (w.equals("union") || w.equals("intersect") || w.equals("and") || w.equals("or"))
					return tok(sym.OP, p, e);
				// Functions are not told apart from variables here; both are VAR.
				return tok(Character.isUpperCase(c) ? sym.CONSTRUCTOR : sym.VAR, p, e);
			}
			throw new ParseException("Unexpected character '" + c + "' at position " + p);
		}
	}

	private Symbol scanScheme() throws ParseException {
		int p = pos;
		if (at("<<")) {
			schemeDepth++;
			return tok(sym.LSCHEME, p, p + 2);
		}
		if (at(">>")) {
			// Only the outermost ">>" leaves scheme mode, and the type colon is expected only
			// after a full qualifier.
			if (--schemeDepth == 0) {
				mode = 0;
				typeColonPending = qualifiedScheme;
				qualifiedScheme = false;
			}
			return tok(sym.RSCHEME, p, p + 2);
		}
		char c = in.charAt(p);
		if (c == ',') return tok(sym.COMMA, p, p + 1);
		if (c == ':') return tok(sym.COLON, p, p + 1);
		if (c == '\'') return quoted(p, false);
		int e = p;
		while (e < in.length() && (",:'".indexOf(in.charAt(e)) < 0 || in.startsWith("://", e))
				&& !Character.isWhitespace(in.charAt(e)) && !in.startsWith("<<", e) && !in.startsWith(">>", e))
			e++;
		if (e == p)
			throw new ParseException("Unexpected character '" + c + "' at position " + p);
		String w = in.substring(p, e);
		int type;
		// Scheme numbers have no sign or exponent, so "-1" and "1e3" are QNAMEs here.
		if (w.equals("_")) type = sym.UNDERSCORE;
		else if (w.matches("[0-9]+")) type = sym.INTEGER;
		else if (w.matches("[0-9]+\\.[0-9]+")) type = sym.FLOAT;
		else if (w.matches("\\$[A-Za-z0-9_]*")) type = sym.SYSVAR;
		else if (w.matches("[A-Z][A-Za-z0-9_]*")) type = sym.CONSTRUCTOR;
		else if (w.matches("[a-z_][A-Za-z0-9_]*")) type = sym.VAR;
		else type = sym.QNAME;
		return tok(type, p, e);
	}

	private int nameEnd(int p) {
		while (p < in.length() && (Character.isLetterOrDigit(in.charAt(p)) || in.charAt(p) == '_'))
			p++;
		return p;
	}

	private Symbol number(int digitsStart) {
		int start = pos;
		int e = digitsStart;
		while (e < in.length() && Character.isDigit(in.charAt(e))) e++;
		boolean real = false;
		// A "." with no digit after it ends the number: "1." gives INTEGER 1 and leaves the dot.
		// Likewise "2e" gives INTEGER 2 and leaves "e" as a name.
		if (e + 1 < in.length() && in.charAt(e) == '.' && Character.isDigit(in.charAt(e + 1))) {
			real = true;
			e++;
			while (e < in.length() && Character.isDigit(in.charAt(e))) e++;
		}
		if (e < in.length() && (in.charAt(e) == 'e' || in.charAt(e) == 'E')) {
			int x = e + 1;
			if (x < in.length() && (in.charAt(x) == '+' || in.charAt(x) == '-')) x++;
			if (x < in.length() && Character.isDigit(in.charAt(x))) {
				real = true;
				e = x;
				while (e < in.length() && Character.isDigit(in.charAt(e))) e++;
			}
		}
		return tok(real ? sym.FLOAT : sym.INTEGER, start, e);
	}

	private Symbol quoted(int p, boolean dates) throws ParseException {
		// Strings have no escapes; the next quote always ends them.
		int e = in.indexOf('\'', p + 1);
		if (e < 0)
			throw new ParseException("Unterminated string starting at position " + p);
		String w = in.substring(p, e + 1);
		// Dates are recognised only outside schemes. In a scheme the same text is a STRING.
		if (dates && w.matches("'[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}'"))
			return tok(sym.DATE, p, e + 1);
		return tok(sym.STRING, p, e + 1);
	}
}
