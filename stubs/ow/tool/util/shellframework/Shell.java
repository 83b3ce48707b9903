// Stand-in for Overlay Weaver's ow.tool.util.shellframework.Shell, which no registry serves: reads
// command lines, splits them into words ("double quotes" keep spaces), and runs the command of
// the shell server whose name matches the first word (a unique prefix also matches). Keeps the
// lines it ran as its history.
package ow.tool.util.shellframework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shell implements Runnable {
	private final BufferedReader in;
	private final PrintStream out;
	private final ShellServer server;
	private final Object opaqueData;
	private final boolean interactive;
	private final List<String> history = Collections.synchronizedList(new ArrayList<String>());

	public Shell(BufferedReader in, PrintStream out, ShellServer server, Object opaqueData, boolean interactive) {
		this.in = in;
		this.out = out;
		this.server = server;
		this.opaqueData = opaqueData;
		this.interactive = interactive;
	}

	public List<String> getHistory() {
		return new ArrayList<String>(history);
	}

	/** Runs until end of input or a command that ends the session. */
	public void run() {
		try {
			out.print("Ready.\r\n");
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				if (execute(line))
					break;
			}
		} catch (IOException e) {
			out.print("Shell closed: " + e.getMessage() + "\r\n");
		}
		out.flush();
	}

	/** Runs one command line; returns true when the session should end. */
	public boolean execute(String line) {
		String[] words = split(line);
		if (words.length == 0)
			return false;
		Command cmd = server.getCommand(words[0]);
		if (cmd == null) {
			out.print("unknown command: " + words[0] + "\r\n");
			out.flush();
			return false;
		}
		history.add(line.trim());
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		try {
			return cmd.execute(new ShellContext(server, this, opaqueData, out, words[0], args, interactive));
		} catch (RuntimeException e) {
			out.print("Exception " + e.getClass().getName() + ": " + e.getMessage() + "\r\n");
			out.flush();
			return false;
		}
	}

	static String[] split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder cur = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (cur == null)
					cur = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted) {
				if (cur != null) {
					words.add(cur.toString());
					cur = null;
				}
			} else {
				if (cur == null)
					cur = new StringBuilder();
				cur.append(c);
			}
		}
		if (cur != null)
			words.add(cur.toString());
		return words.toArray(new String[0]);
	}
}
