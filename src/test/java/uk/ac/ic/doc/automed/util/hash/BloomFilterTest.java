/*
 * Checks BloomFilter membership for a small keyword set, and that its hex key is a stable form of
 * the bit array that can be rebuilt. The same set gives the same hex in another filter, and the
 * positions of the set bits passed to init(int[]) reproduce it.
 */
package uk.ac.ic.doc.automed.util.hash;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BloomFilterTest {

	@Test
	public void membersAndHexKey() {
		Set kw = new HashSet(Arrays.asList(new String[] {"author", "title", "year"}));
		BloomFilter bf = new BloomFilter();
		bf.init(kw);
		assertTrue(bf.isMember("author") && bf.isMember("title") && bf.isMember("year"));
		assertFalse(bf.isMember("publisher"));
		String hex = bf.toHexString();
		// Two hex digits per unit of getSize, so a size of 20 gives 40 characters.
		assertEquals(2 * bf.getSize(), hex.length());
		assertEquals(20, bf.getSize());

		// the same set gives the same key in another filter; init replaces the contents
		BloomFilter other = new BloomFilter();
		other.init(new HashSet(Arrays.asList(new String[] {"x"})));
		other.init(new HashSet(kw));
		assertEquals(hex, other.toHexString());

		// rebuilt from the positions of its set bits
		int[] pos = new int[hex.length() * 4];
		int n = 0;
		for (int i = 0; i < hex.length() * 4; i++)
			if ((Character.digit(hex.charAt(i / 4), 16) & (8 >> (i % 4))) != 0)
				pos[n++] = i;
		BloomFilter rebuilt = new BloomFilter();
		rebuilt.init(Arrays.copyOf(pos, n));
		assertEquals(hex, rebuilt.toHexString());
		assertTrue(rebuilt.isMember("title"));
	}
}
