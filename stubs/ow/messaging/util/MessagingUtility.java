// Stand-in for Overlay Weaver's ow.messaging.util.MessagingUtility, which no registry serves:
// parses "host:port" text.
package ow.messaging.util;

public final class MessagingUtility {
	private MessagingUtility() {
	}

	public static HostAndPort parseHostnameAndPort(String hostAndPort) {
		return parseHostnameAndPort(hostAndPort, -1);
	}

	/** "host:port", or "host" with the default port. */
	public static HostAndPort parseHostnameAndPort(String hostAndPort, int defaultPort) {
		int colon = hostAndPort.lastIndexOf(':');
		if (colon < 0)
			return new HostAndPort(hostAndPort, defaultPort);
		return new HostAndPort(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
	}

	public static final class HostAndPort {
		private final String hostName;
		private final int port;

		public HostAndPort(String hostName, int port) {
			this.hostName = hostName;
			this.port = port;
		}

		public String getHostName() {
			return hostName;
		}

		public int getPort() {
			return port;
		}
	}
}
