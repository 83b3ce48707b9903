// Stand-in for Overlay Weaver's ow.messaging.MessageReceiver, which no registry serves: a TCP
// server of one overlay node. Each connection carries one serialised Message; the handler for
// its tag runs and its reply (or null) is written back.
package ow.messaging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This stub is a single TCP class, unlike Overlay Weaver, where MessageReceiver is an interface
 * with TCP, UDP and emulator implementations.
 */
public class MessageReceiver implements Runnable {
	private static final Logger logger = Logger.getLogger("messaging");

	private final ServerSocket server;
	private final MessagingAddress selfAddress;
	private final Map<Integer, MessageHandler> handlers = new ConcurrentHashMap<Integer, MessageHandler>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ow-receiver-worker");
		t.setDaemon(true);
		return t;
	});
	private final MessageSender sender;
	private final MessagingConfiguration config;
	private volatile boolean stopped;

	/** Listens on host:port, or on the next free port of the port range above it. */
	MessageReceiver(MessagingConfiguration config, String host, int port, int portRange) throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		ServerSocket s = null;
		IOException last = null;
		for (int p = port; p < port + Math.max(1, portRange); p++) {
			try {
				s = new ServerSocket();
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(addr, p));
				break;
			} catch (BindException e) {
				s.close();
				s = null;
				last = e;
			}
		}
		if (s == null)
			throw last;
		server = s;
		this.config = config;
		selfAddress = new MessagingAddress(host, s.getLocalPort());
		sender = new MessageSender(config);
		Thread t = new Thread(this, "ow-receiver " + selfAddress);
		t.setDaemon(true);
		t.start();
	}

	public MessagingAddress getSelfAddress() {
		return selfAddress;
	}

	public MessagingConfiguration getConfiguration() {
		return config;
	}

	public MessageSender getSender() {
		return sender;
	}

	public void addHandler(int tag, MessageHandler handler) {
		handlers.put(tag, handler);
	}

	public void run() {
		while (!stopped) {
			try {
				final Socket sock = server.accept();
				workers.execute(() -> serve(sock));
			} catch (IOException e) {
				if (!stopped)
					logger.log(Level.WARNING, "accept failed on " + selfAddress, e);
			}
		}
	}

	private void serve(Socket sock) {
		try (Socket s = sock) {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Message msg = (Message) in.readObject();
			MessageHandler h = handlers.get(msg.getTag());
			Message reply = null;
			if (h == null) {
				logger.log(Level.WARNING, selfAddress + ": no handler for " + Tag.getNameByNumber(msg.getTag()));
			} else {
				try {
					reply = h.process(msg);
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, selfAddress + ": handler of " + Tag.getNameByNumber(msg.getTag()) + " failed", e);
				}
			}
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(reply);
			out.flush();
		} catch (Exception e) {
			logger.log(Level.WARNING, selfAddress + ": failed to handle a message", e);
		}
	}

	public void stop() {
		stopped = true;
		try {
			server.close();
		} catch (IOException e) {
		}
		workers.shutdownNow();
		sender.stop();
	}
}
