// Stand-in for Overlay Weaver's ow.messaging.MessagingProvider, which no registry serves: makes
// messaging addresses from "host:port" text and the receiver and sender of a node. Both UDP and
// TCP transports are carried over loopback TCP here.
package ow.messaging;

import java.io.IOException;
import java.net.UnknownHostException;

import ow.messaging.util.MessagingUtility;

public class MessagingProvider {
	private final String transport;

	public MessagingProvider(String transport) {
		this.transport = transport;
	}

	public String getName() {
		return transport;
	}

	public MessagingAddress getMessagingAddress(String hostAndPort) throws UnknownHostException {
		MessagingUtility.HostAndPort hp = MessagingUtility.parseHostnameAndPort(hostAndPort);
		return new MessagingAddress(hp.getHostName(), hp.getPort());
	}

	public MessagingAddress getMessagingAddress(String host, int port) throws UnknownHostException {
		return new MessagingAddress(host, port);
	}

	public MessageReceiver getReceiver(MessagingConfiguration config, String host, int port, int portRange)
		throws IOException {
		return new MessageReceiver(config, host, port, portRange);
	}
}
