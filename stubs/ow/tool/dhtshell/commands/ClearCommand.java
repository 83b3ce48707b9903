// Stand-in for Overlay Weaver's DHT shell command "clear" (ow.tool.dhtshell.commands.ClearCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class ClearCommand implements Command {
	private static final String[] NAMES = {"clear"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "clear";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		dht.clearRoutingTable();
		out.print("routing table cleared.\r\n");
		out.flush();
		return false;
	}
}
