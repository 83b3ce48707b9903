// Stand-in for Overlay Weaver's ow.messaging.MessagingAddress, which no registry serves: the
// host and port a node of the overlay listens on.
package ow.messaging;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class MessagingAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String hostname;
	private final String hostAddress;
	private final int port;

	public MessagingAddress(String hostname, int port) throws UnknownHostException {
		this.hostname = hostname;
		this.hostAddress = InetAddress.getByName(hostname).getHostAddress();
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MessagingAddress))
			return false;
		MessagingAddress a = (MessagingAddress) o;
		return port == a.port && hostAddress.equals(a.hostAddress);
	}

	public int hashCode() {
		return hostAddress.hashCode() * 31 + port;
	}

	public String toString() {
		return hostname + ":" + port;
	}
}
