// Stand-in for Overlay Weaver's ow.messaging.MessageSender, which no registry serves: sends a
// message to a node's receiver over a loopback TCP connection, either waiting for the reply or
// (send) on a background thread.
package ow.messaging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageSender {
	private static final Logger logger = Logger.getLogger("messaging");

	private final MessagingConfiguration config;
	private final ExecutorService async = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ow-sender");
		t.setDaemon(true);
		return t;
	});

	MessageSender(MessagingConfiguration config) {
		this.config = config;
	}

	/** Sends without waiting; a failure is only logged. */
	public void send(final MessagingAddress dest, final Message msg) throws IOException {
		async.execute(() -> {
			try {
				sendAndReceive(dest, msg);
			} catch (IOException e) {
				logger.log(Level.WARNING, "failed to send " + msg + " to " + dest, e);
			}
		});
	}

	/** Sends and returns the reply, which is null when the handler gave none. */
	public Message sendAndReceive(MessagingAddress dest, Message msg) throws IOException {
		try (Socket s = new Socket()) {
			int timeout = config.getTimeout();
			s.connect(new InetSocketAddress(dest.getHostAddress(), dest.getPort()), Math.min(timeout, 5000));
			s.setSoTimeout(timeout);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(msg);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			return (Message) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("reply of an unknown class from " + dest, e);
		}
	}

	void stop() {
		async.shutdown();
	}
}
