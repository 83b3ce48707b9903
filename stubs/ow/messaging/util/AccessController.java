// Stand-in for Overlay Weaver's ow.messaging.util.AccessController, which no registry serves:
// an access list read from a file. Each line is "allow <address>" or "deny <address>" ("all"
// matches every address, an address ending in "." matches the addresses it starts); "#" starts a
// comment. The first matching line decides; no match allows.
package ow.messaging.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class AccessController {
	private final List<String[]> rules = new ArrayList<String[]>();

	public AccessController(String file) throws IOException {
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0)
					line = line.substring(0, hash);
				String[] f = line.trim().split("\\s+");
				if (f.length < 2)
					continue;
				if (!f[0].equalsIgnoreCase("allow") && !f[0].equalsIgnoreCase("deny"))
					throw new IOException("invalid access rule: " + line);
				rules.add(new String[] {f[0].toLowerCase(), f[1]});
			}
		}
	}

	public boolean allow(InetAddress addr) {
		String a = addr.getHostAddress();
		for (String[] rule : rules) {
			String p = rule[1];
			boolean match = p.equalsIgnoreCase("all") || a.equals(p) || (p.endsWith(".") && a.startsWith(p))
				|| addr.getHostName().equalsIgnoreCase(p);
			if (match)
				return rule[0].equals("allow");
		}
		return true;
	}
}
