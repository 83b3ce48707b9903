// Stand-in for Overlay Weaver's DHT shell command "help" (ow.tool.dhtshell.commands.HelpCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class HelpCommand implements Command {
	private static final String[] NAMES = {"help"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "help";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		StringBuilder sb = new StringBuilder();
		for (Command c : context.getShellServer().getCommands())
			sb.append(c.getHelp()).append("\r\n");
		out.print(sb);
		out.flush();
		return false;
	}
}
