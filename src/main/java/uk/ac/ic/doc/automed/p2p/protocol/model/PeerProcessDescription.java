package uk.ac.ic.doc.automed.p2p.protocol.model;

import java.io.Serializable;

/**
 * Addresses one peer process: the host it runs on, its name and, once known,
 * the port of its request server.
 */
public class PeerProcessDescription implements Serializable
{
	private String host;
	private String name;
	/**
	 * 0 until the port is known.
	 */
	private int port;

	public PeerProcessDescription(String host, String name)
	{
		this.host = host;
		this.name = name;
	}

	public String getHost() { return host; }

	public String getName() { return name; }

	public int getPort() { return port; }

	public void setPort(int port) { this.port = port; }

	/**
	 * Equal by name and host, so the description can key a cache of known peers.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof PeerProcessDescription)) return false;
		PeerProcessDescription p = (PeerProcessDescription) o;
		// The port takes no part in equality or hash, so a description matches before and after
		// its port is learned.
		return String.valueOf(name).equals(String.valueOf(p.name))
				&& String.valueOf(host).equals(String.valueOf(p.host));
	}

	public int hashCode()
	{
		return String.valueOf(name).hashCode() * 31 + String.valueOf(host).hashCode();
	}

	public String toString()
	{
		// For example "p1@hostA:8080"; the port is left out while it is 0.
		return name + "@" + host + (port > 0 ? ":" + port : "");
	}
}
