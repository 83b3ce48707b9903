/*
 * Scans the brace-delimited text of models and constructs into typed tokens, and quotes names on
 * output so that they scan back the same. One static keyword map both classifies scanned words and
 * decides which names need quoting. Callers advance the Tokenizer with getNextToken, passing the
 * token types they accept. A mismatch raises AutoRepException naming the line and the expected
 * types.
 */
package uk.ac.ic.doc.automed.reps;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * The text syntax of models and constructs (Model.read/write):
 * <pre>
 * model sql {
 *   construct table class 1 root {
 *     scheme 1 1 1 1 key
 *     scheme 3 3 1 0 key arg column of sql
 *     constraint notnull "U,0;M,0;M,1"
 *     property fgColor -16777216
 *     property vertexDrawable "a.b.DrawX"
 *   }
 * }
 * </pre>
 * A scheme line gives type, HDM type, lower and upper bound, then optionally key and the argument
 * construct (with "of model" when it is in another model).
 */
public class Syntax {
    /**
     * Basic token kinds; a scanned word becomes NUMBER or IDENTIFIER only when it is not a
     * keyword.
     */
    public static final int IDENTIFIER = 1, STRING = 2, NUMBER = 3, EOF = 4, LBRACE = 6, RBRACE = 7;
    public static final int CONSTRUCT = 21, CLASS = 22, ROOT = 23, SCHEME = 24, KEY = 25, ARG = 26,
            OF = 27, CONSTRAINT = 28, MODEL = 29, PROPERTY = 30;

    /**
     * Maps keyword text to its token code; it is filled once by the static block and afterwards
     * only read.
     */
    private static final Map keywords = new HashMap();
    static {
        String[] k = {"construct", "class", "root", "scheme", "key", "arg", "of", "constraint", "model", "property"};
        // Parallel to k: entry i of each array forms one keyword pair, so both arrays must keep
        // the same order and length.
        int[] t = {CONSTRUCT, CLASS, ROOT, SCHEME, KEY, ARG, OF, CONSTRAINT, MODEL, PROPERTY};
        for (int i = 0; i < k.length; i++)
            keywords.put(k[i], new Integer(t[i]));
    }

    /** The string as a quoted literal, with backslash and quote escaped. */
    public static String escapeString(String s) {
        // Backslashes are escaped before quotes, since the other order would double the
        // backslashes just added; the name a"b is written as "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The name as it is when it reads back as an identifier, else quoted. */
    public static String makeIdentifierSafe(String s) {
        // Keywords are quoted too, because unquoted they would scan as keyword tokens; model
        // becomes "model", and x-1 is quoted though it would scan as one word.
        if (s.matches("[A-Za-z_][A-Za-z0-9_]*") && !keywords.containsKey(s))
            return s;
        return escapeString(s);
    }

    /**
     * Keyword codes fall through to a reverse lookup in the keyword map; any other code prints as
     * token n.
     */
    static String typeName(int type) {
        switch (type) {
        case IDENTIFIER: return "identifier";
        case STRING: return "string";
        case NUMBER: return "number";
        case EOF: return "end of input";
        case LBRACE: return "{";
        case RBRACE: return "}";
        }
        for (java.util.Iterator i = keywords.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Integer) e.getValue()).intValue() == type)
                return (String) e.getKey();
        }
        return "token " + type;
    }

    /**
     * One scanned token: for STRING, sval is the unescaped content, and for EOF it is null.
     */
    public static class Token {
        public int type;
        public String sval;

        Token(int type, String sval) {
            this.type = type;
            this.sval = sval;
        }

        public String toString() {
            return type == EOF ? "end of input" : sval;
        }
    }

    public static class Tokenizer {
        private final Reader in;
        /**
         * -2 means nothing has been read yet; otherwise c holds the lookahead character, or -1 at
         * end of input.
         */
        private int c = -2;
        /**
         * Can be one ahead of the token just returned when the lookahead character is a newline.
         */
        private int line = 1;
        private Token current;

        public Tokenizer(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            c = in.read();
            if (c == '\n')
                line++;
            return c;
        }

        public Token getCurrentToken() {
            return current;
        }

        public Token getCurrentToken(int expected) throws AutoRepException {
            return check(new int[] {expected});
        }

        public Token getNextToken(int expected) throws IOException, AutoRepException {
            getNextToken();
            return check(new int[] {expected});
        }

        public Token getNextToken(int expected1, int expected2) throws IOException, AutoRepException {
            getNextToken();
            return check(new int[] {expected1, expected2});
        }

        /**
         * Returns the current token if its type is any of expected; otherwise the message reads
         * like "expected string or number but found x".
         */
        private Token check(int[] expected) throws AutoRepException {
            String names = "";
            for (int i = 0; i < expected.length; i++) {
                if (current != null && current.type == expected[i])
                    return current;
                names += (i > 0 ? " or " : "") + typeName(expected[i]);
            }
            throw new AutoRepException("line " + line + ": expected " + names + " but found " + current);
        }

        public Token getNextToken() throws IOException, AutoRepException {
            if (c == -2)
                read();
            while (c != -1 && Character.isWhitespace((char) c))
                read();
            if (c == -1)
                return current = new Token(EOF, null);
            if (c == '{' || c == '}') {
                int t = c == '{' ? LBRACE : RBRACE;
                read();
                return current = new Token(t, t == LBRACE ? "{" : "}");
            }
            StringBuffer sb = new StringBuffer();
            if (c == '"') {
                // A backslash is dropped and the next character is kept literally, so
                // backslash-quote gives a quote and backslash-n gives n.
                while (read() != '"') {
                    if (c == -1)
                        throw new AutoRepException("line " + line + ": unterminated string");
                    if (c == '\\')
                        read();
                    sb.append((char) c);
                }
                read();
                return current = new Token(STRING, sb.toString());
            }
            // Words may contain letters, digits, underscore, hyphen and dot, so a.b.DrawX and
            // -16777216 each scan as one word.
            while (c != -1 && (Character.isLetterOrDigit((char) c) || c == '_' || c == '-' || c == '.')) {
                sb.append((char) c);
                read();
            }
            String s = sb.toString();
            // No word character was consumed, so c cannot start any token.
            if (s.length() == 0)
                throw new AutoRepException("line " + line + ": unexpected character '" + (char) c + "'");
            if (keywords.containsKey(s))
                return current = new Token(((Integer) keywords.get(s)).intValue(), s);
            // Only an optional minus followed by digits makes a NUMBER; 1.5 stays an IDENTIFIER.
            return current = new Token(s.matches("-?[0-9]+") ? NUMBER : IDENTIFIER, s);
        }
    }
}
