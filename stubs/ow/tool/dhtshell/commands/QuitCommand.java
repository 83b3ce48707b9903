// Stand-in for Overlay Weaver's DHT shell command "quit" (ow.tool.dhtshell.commands.QuitCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class QuitCommand implements Command {
	private static final String[] NAMES = {"quit"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "quit";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		out.print("bye.\r\n");
		out.flush();
		return true;
	}
}
