// Stand-in for Overlay Weaver's DHT shell command "status" (ow.tool.dhtshell.commands.StatusCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class StatusCommand implements Command {
	private static final String[] NAMES = {"status"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "status";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		StringBuilder sb = new StringBuilder();
		sb.append("ID and address: ").append(dht.getSelfIDAddressPair()).append("\r\n");
		sb.append("Routing table:\r\n").append(dht.getRoutingTableString().replace("\n", "\r\n")).append("\r\n");
		sb.append("Last key: ").append(dht.getLastKeyString()).append("\r\n");
		sb.append("Keys held: ").append(dht.getLocalKeys().size()).append("\r\n");
		out.print(sb);
		out.flush();
		return false;
	}
}
