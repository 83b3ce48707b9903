// Stand-in for Overlay Weaver's DHT shell command "put" (ow.tool.dhtshell.commands.PutCommand), which no
// registry serves.
package ow.tool.dhtshell.commands;

import java.io.PrintStream;

import ow.dht.ByteArray;
import ow.id.ID;
import ow.tool.dhtshell.Utility;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public final class PutCommand implements Command {
	private static final String[] NAMES = {"put"};

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "put [-t <ttl (sec)>] [-s <secret>] <key> <value> [<value> ...]";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		String[] args = context.getArguments();
		long ttl = dht.getConfiguration().getDefaultTTL();
		ByteArray secret = null;
		int i = 0;
		try {
			for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
				if (args[i].equals("-t"))
					ttl = Long.parseLong(args[i + 1]) * 1000L;
				else if (args[i].equals("-s"))
					secret = new ByteArray(args[i + 1].getBytes("UTF-8")).hashWithSHA1();
			}
			if (args.length - i < 2) {
				out.print("usage: " + getHelp() + "\r\n");
				out.flush();
				return false;
			}
			ID key = Utility.parseID(args[i], dht.getRoutingAlgorithmConfiguration().getIDSizeInByte());
			for (int j = i + 1; j < args.length; j++)
				dht.put(key, args[j], ttl, secret);
			out.print("key:   " + args[i] + " - " + key + "\r\nput " + (args.length - i - 1) + " value(s).\r\n");
		} catch (Exception e) {
			out.print("Exception " + e.getClass().getName() + ": " + e.getMessage() + "\r\n");
		}
		out.flush();
		return false;
	}
}
