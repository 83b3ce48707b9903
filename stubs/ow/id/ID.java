// Stand-in for Overlay Weaver's ow.id.ID, which no registry serves: only the members the project
// calls. An identifier of a fixed number of bytes on the DHT ring, compared as an unsigned number.
package ow.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ID implements Serializable, Comparable<ID> {
	private static final long serialVersionUID = 1L;

	private final byte[] value;

	private ID(byte[] value) {
		this.value = value;
	}

	/** The number of bytes of this ID. */
	public int getSize() {
		return value.length;
	}

	/** An ID of sizeInByte bytes holding the low bytes of the given number (mod 2^(8*size)). */
	public static ID getID(BigInteger number, int sizeInByte) {
		BigInteger mod = BigInteger.ONE.shiftLeft(8 * sizeInByte);
		byte[] raw = number.mod(mod).toByteArray();
		byte[] v = new byte[sizeInByte];
		int n = Math.min(raw.length, sizeInByte);
		System.arraycopy(raw, raw.length - n, v, sizeInByte - n, n);
		return new ID(v);
	}

	/** An ID from its hexadecimal text. */
	public static ID getID(String hex, int sizeInByte) {
		return getID(new BigInteger(hex, 16), sizeInByte);
	}

	/** The 20-byte SHA-1 hash of the bytes. */
	public static ID getSHA1BasedID(byte[] bytes) {
		return new ID(sha1(bytes));
	}

	/** The SHA-1 hash of the bytes, cut to (or padded up to) sizeInByte bytes. */
	public static ID getSHA1BasedID(byte[] bytes, int sizeInByte) {
		byte[] h = sha1(bytes);
		return new ID(Arrays.copyOf(h, sizeInByte));
	}

	/** An ID made from the object's hash code. */
	public static ID getHashcodeBasedID(Object o, int sizeInByte) {
		int h = o.hashCode();
		return getSHA1BasedID(new byte[] {(byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h}, sizeInByte);
	}

	private static byte[] sha1(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public BigInteger toBigInteger() {
		return new BigInteger(1, value);
	}

	public int compareTo(ID other) {
		return toBigInteger().compareTo(other.toBigInteger());
	}

	public boolean equals(Object o) {
		return (o instanceof ID) && Arrays.equals(value, ((ID) o).value);
	}

	public int hashCode() {
		return Arrays.hashCode(value);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
