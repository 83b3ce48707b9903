package uk.ac.ic.doc.automed.util.hash;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Bloom filter over strings: each string sets NUM_HASHES bits of a bit array, and isMember is
 * true for every string added (and, rarely, for others). The bits can be written as a hex string
 * (the size of a DHT identifier by default) or given back as the positions of the set bits.
 */
public class BloomFilter {

	/** 160 bits: the hex string is as long as a SHA-1 based identifier. */
	public static final int DEFAULT_BITS = 160;
	/**
	 * Each string sets at most this many bits; two hash positions can coincide and share one bit.
	 */
	public static final int NUM_HASHES = 3;

	private final int numBits;
	private final BitSet bits;

	public BloomFilter() {
		this(DEFAULT_BITS);
	}

	/** @param numBits a multiple of 8 */
	public BloomFilter(int numBits) {
		this.numBits = numBits;
		this.bits = new BitSet(numBits);
	}

	/** The size of the filter in bytes (the length of the identifier toHexString gives). */
	public int getSize() {
		// Integer division: the default 160 bits give 20 bytes, which toHexString writes as 40 hex
		// digits.
		return numBits / 8;
	}

	/** Empties the filter and adds the strings (toString of the set's elements). */
	public void init(Set strings) {
		bits.clear();
		for (Iterator it = strings.iterator(); it.hasNext();)
			add(String.valueOf(it.next()));
	}

	/** Empties the filter and sets the bits at the given positions. */
	public void init(int[] setBits) {
		bits.clear();
		// Positions must lie in [0, numBits) to agree with positions(); BitSet.set throws
		// IndexOutOfBoundsException on a negative one.
		for (int i = 0; i < setBits.length; i++)
			bits.set(setBits[i]);
	}

	private void add(String s) {
		int[] pos = positions(s);
		for (int i = 0; i < pos.length; i++)
			bits.set(pos[i]);
	}

	public boolean isMember(String s) {
		int[] pos = positions(s);
		for (int i = 0; i < pos.length; i++)
			if (!bits.get(pos[i]))
				return false;
		// True also when other strings happened to set all of this string's bits.
		return true;
	}

	/** The bits as hex, two digits a byte; bit 0 is the high bit of the first byte. */
	public String toHexString() {
		StringBuffer sb = new StringBuffer(numBits / 4);
		for (int b = 0; b < numBits / 8; b++) {
			int v = 0;
			for (int i = 0; i < 8; i++)
				if (bits.get(b * 8 + i))
					v |= 0x80 >> i;
			sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xF, 16));
		}
		return sb.toString();
	}

	/** Double hashing: String.hashCode and FNV-1a of the UTF-8 bytes, the same in every JVM. */
	private int[] positions(String s) {
		int h1 = s.hashCode();
		int h2 = 0x811C9DC5;
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			h2 = (h2 ^ (b[i] & 0xFF)) * 0x01000193;
		int[] pos = new int[NUM_HASHES];
		for (int i = 0; i < NUM_HASHES; i++)
			pos[i] = Math.floorMod(h1 + i * h2, numBits);
		return pos;
	}
}
