// Stand-in for Overlay Weaver's ow.dht.ByteArray, which no registry serves: a byte string with
// value equality (used for the hashed secret of a stored value).
package ow.dht;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ByteArray implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBareByteArray() {
		return bytes.clone();
	}

	public ByteArray hashWithSHA1() {
		try {
			return new ByteArray(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean equals(Object o) {
		return (o instanceof ByteArray) && Arrays.equals(bytes, ((ByteArray) o).bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
