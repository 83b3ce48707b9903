/*
 * Checks Util's tokenizer, its literal split and replace, and the round trip between Java rows and
 * IQL list strings.
 */
package uk.ac.ic.doc.automed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

	@Test
	public void tokenizeSplitsAtWhiteSpaceAndKeepsQuotedText() {
		// Quotes group text and are dropped, '' gives an empty token, a backslash keeps a quote
		// literal, and a tab also separates tokens.
		assertArrayEquals(new String[] {"getSFIDByName", "a b", "", "it's", "x"},
				Util.tokenize("  getSFIDByName \"a b\"  '' it\\'s\tx "));
		assertEquals(0, Util.tokenize("   ").length);
		// Quoted text joins the unquoted text before it into a single token.
		assertArrayEquals(new String[] {"ab c"}, Util.tokenize("a\"b c\""));
	}

	@Test
	public void splitAndReplaceTakeLiteralText() {
		assertArrayEquals(new String[] {"a", "", "b", ""}, Util.split("a||b|", "|"));
		// With a limit of 2 the rest, colons included, stays in the last piece.
		assertArrayEquals(new String[] {"h", "p:q"}, Util.split("h:p:q", ":", 2));
		// The dot is replaced as a literal character, not as a regular-expression wildcard.
		assertEquals("a_b_c", Util.replaceAll("a.b.c", ".", "_"));
	}

	@Test
	public void iqlStringRoundTrip() {
		Map row = new LinkedHashMap();
		row.put("name", "p1");
		row.put("port", new Integer(8080));
		row.put("schema", "s,'q'");
		String iql = Util.createIQLString(Arrays.asList(new Object[] {row, new Object[] {"p2", "s2"}}));
		// A map gives its values in insertion order, numbers stay unquoted, and quotes inside
		// strings are escaped with backslashes.
		assertEquals("[{'p1',8080,'s,\\'q\\''},{'p2','s2'}]", iql);
		assertArrayEquals(new String[] {"p1,8080,s,'q'", "p2,s2"}, Util.parseIQLString(iql));
		assertEquals(0, Util.parseIQLString("[]").length);
	}
}
