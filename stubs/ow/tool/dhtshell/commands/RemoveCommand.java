// Stand-in for Overlay Weaver's DHT shell command "remove" (ow.tool.dhtshell.commands.RemoveCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;
import java.util.Set;

import ow.dht.ByteArray;
import ow.id.ID;
import ow.tool.dhtshell.Utility;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class RemoveCommand implements Command {
	private static final String[] NAMES = {"remove"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "remove [-s <secret>] <key> [<value> ...]";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		String[] args = context.getArguments();
		ByteArray secret = null;
		int i = 0;
		try {
			if (args.length > 1 && args[0].equals("-s")) {
				secret = new ByteArray(args[1].getBytes("UTF-8")).hashWithSHA1();
				i = 2;
			}
			if (args.length - i < 1) {
				out.print("usage: " + getHelp() + "\r\n");
				out.flush();
				return false;
			}
			ID key = Utility.parseID(args[i], dht.getRoutingAlgorithmConfiguration().getIDSizeInByte());
			String[] values = null;
			if (args.length - i > 1) {
				values = new String[args.length - i - 1];
				System.arraycopy(args, i + 1, values, 0, values.length);
			}
			Set removed = dht.remove(key, values, secret);
			out.print("removed: " + removed + "\r\n");
		} catch (Exception e) {
			out.print("Exception " + e.getClass().getName() + ": " + e.getMessage() + "\r\n");
		}
		out.flush();
		return false;
	}
}
