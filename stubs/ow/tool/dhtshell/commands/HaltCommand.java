// Stand-in for Overlay Weaver's DHT shell command "halt" (ow.tool.dhtshell.commands.HaltCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class HaltCommand implements Command {
	private static final String[] NAMES = {"halt"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "halt";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		out.print("halting.\r\n");
		out.flush();
		dht.stop();
		context.getShellServer().interruptAll();
		return true;
	}
}
