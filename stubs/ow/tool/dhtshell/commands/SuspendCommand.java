// Stand-in for Overlay Weaver's DHT shell command "suspend" (ow.tool.dhtshell.commands.SuspendCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class SuspendCommand implements Command {
	private static final String[] NAMES = {"suspend"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "suspend";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		dht.suspend();
		out.print("suspended.\r\n");
		out.flush();
		return false;
	}
}
