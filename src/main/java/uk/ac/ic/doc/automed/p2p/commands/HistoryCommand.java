/*
 * Implements the history shell command: it reads the lines entered in this session from the shell
 * and prints them in entry order, numbered from one.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;
import java.util.List;

import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

/**
 * Prints the commands entered in this shell session, numbered.
 */
public class HistoryCommand implements Command {
	private static final String[] NAMES = { "history" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "[automed] history";
    }

    public boolean execute(ShellContext context) {
        PrintStream out = context.getOutputStream();
        List lines = context.getShell().getHistory();
        StringBuilder sb = new StringBuilder();
        // Numbers start at one (i + 1), so the third line entered prints as "3  " followed by that
        // line, ending with \r\n.
        for (int i = 0; i < lines.size(); i++) {
        	sb.append(i + 1).append("  ").append(lines.get(i)).append("\r\n");
        }
        out.print(sb);
        out.flush();
        return false;
	}
}
