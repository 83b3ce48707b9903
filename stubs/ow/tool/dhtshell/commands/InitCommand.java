// Stand-in for Overlay Weaver's DHT shell command "init" (ow.tool.dhtshell.commands.InitCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class InitCommand implements Command {
	private static final String[] NAMES = {"init"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "init <hostname>[:<port>] [<port>]";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		String[] args = context.getArguments();
		if (args.length < 1) {
			out.print("usage: " + getHelp() + "\r\n");
			out.flush();
			return false;
		}
		try {
			Object contact = args.length > 1 ? dht.joinOverlay(args[0], Integer.parseInt(args[1])) : dht.joinOverlay(args[0]);
			out.print("joined the overlay through " + contact + "\r\n");
		} catch (Exception e) {
			out.print("Exception " + e.getClass().getName() + ": " + e.getMessage() + "\r\n");
		}
		out.flush();
		return false;
	}
}
