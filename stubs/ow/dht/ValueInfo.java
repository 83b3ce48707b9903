// Stand-in for Overlay Weaver's ow.dht.ValueInfo, which no registry serves: a value stored in the
// DHT with its time-to-live and the hashed secret needed to remove it.
package ow.dht;

import java.io.Serializable;

public final class ValueInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Serializable value;
	private final long ttl;
	private final long expiringTime;
	private final ByteArray hashedSecret;

	public ValueInfo(Serializable value, long ttl, ByteArray hashedSecret) {
		this.value = value;
		this.ttl = ttl;
		this.expiringTime = System.currentTimeMillis() + ttl;
		this.hashedSecret = hashedSecret;
	}

	public Serializable getValue() {
		return value;
	}

	public long getTTL() {
		return ttl;
	}

	public long getExpiringTime() {
		return expiringTime;
	}

	public ByteArray getHashedSecret() {
		return hashedSecret;
	}

	public boolean isExpired(long now) {
		return now > expiringTime;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ValueInfo))
			return false;
		ValueInfo v = (ValueInfo) o;
		return (value == null ? v.value == null : value.equals(v.value))
			&& (hashedSecret == null ? v.hashedSecret == null : hashedSecret.equals(v.hashedSecret));
	}

	public int hashCode() {
		return (value == null ? 0 : value.hashCode()) * 31 + (hashedSecret == null ? 0 : hashedSecret.hashCode());
	}

	public String toString() {
		return String.valueOf(value);
	}
}
