// Stand-in for Overlay Weaver's DHT shell command "resume" (ow.tool.dhtshell.commands.ResumeCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class ResumeCommand implements Command {
	private static final String[] NAMES = {"resume"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "resume";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		dht.resume();
		out.print("resumed.\r\n");
		out.flush();
		return false;
	}
}
