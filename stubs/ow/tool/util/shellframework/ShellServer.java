// Stand-in for Overlay Weaver's ow.tool.util.shellframework.ShellServer, which no registry serves:
// holds the shell's commands and, given a port, answers telnet-style connections on this
// machine's loopback address, each served by its own Shell (the access list, when given, decides
// which addresses may connect).
package ow.tool.util.shellframework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ow.messaging.util.AccessController;

public class ShellServer implements Runnable {
	private final Map<String, Command> commands = new LinkedHashMap<String, Command>();
	private final Object opaqueData;
	private final AccessController accessController;
	private final List<Interruptible> interruptibles = new ArrayList<Interruptible>();
	private ServerSocket server;

	public ShellServer(Class[] commandClasses, Object opaqueData, int port, AccessController ac) {
		this.opaqueData = opaqueData;
		this.accessController = ac;
		for (Class c : commandClasses) {
			try {
				Command cmd = (Command) c.getDeclaredConstructor().newInstance();
				for (String name : cmd.getNames())
					commands.put(name, cmd);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create command " + c.getName(), e);
			}
		}
		if (port >= 0) {
			try {
				server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on shell port " + port, e);
			}
			Thread t = new Thread(this, "ShellServer on port " + server.getLocalPort());
			t.setDaemon(true);
			t.start();
		}
	}

	/** The port the server listens on, or -1. */
	public int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	public Object getOpaqueData() {
		return opaqueData;
	}

	/** The distinct commands, in the order they were given. */
	public Command[] getCommands() {
		return new ArrayList<Command>(new java.util.LinkedHashSet<Command>(commands.values())).toArray(new Command[0]);
	}

	/** The command with this name, or the only one whose name starts with it. */
	public Command getCommand(String name) {
		Command c = commands.get(name);
		if (c != null)
			return c;
		Command found = null;
		for (Map.Entry<String, Command> e : commands.entrySet()) {
			if (e.getKey().startsWith(name)) {
				if (found != null && found != e.getValue())
					return null;
				found = e.getValue();
			}
		}
		return found;
	}

	public synchronized void addInterruptible(Interruptible i) {
		interruptibles.add(i);
	}

	/** Interrupts everything registered and stops listening. */
	public synchronized void interruptAll() {
		for (Interruptible i : interruptibles)
			i.interrupt();
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
	}

	public void run() {
		while (!server.isClosed()) {
			final Socket sock;
			try {
				sock = server.accept();
			} catch (IOException e) {
				return;
			}
			if (accessController != null && !accessController.allow(sock.getInetAddress())) {
				try {
					sock.close();
				} catch (IOException e) {
				}
				continue;
			}
			Thread t = new Thread(() -> {
				try (Socket s = sock) {
					PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					new Shell(in, out, this, opaqueData, true).run();
				} catch (IOException e) {
				}
			}, "Shell for " + sock.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}
}
