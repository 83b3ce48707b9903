/*
 * Shell command "query" that takes the first argument as an IQL string and builds an ASG from it;
 * any AutoMedException raised on the way is written to the shell output and false is returned.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;

/**
 * Execute a simple IQL query on the AutoMed P2P network
 * 
 * 
 */
public class QueryCommand implements Command {

	private static final String[] NAMES = new String[] { "query" };

	public String[] getNames() {
		return NAMES;
	}

	public String getHelp() {
		return "query <IQL>";
	}

	public boolean execute(ShellContext context) {
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();

		String args[] = context.getArguments();

		// With no arguments the usage line is printed and false returned, so args[0] below is only
		// read when at least one argument exists.
		if (args.length < 1) {
			out.print("usage: " + this.getHelp() + "\r\n");
			out.flush();
			return false;
		}

		String queryStr = null;
		StringBuilder sb = new StringBuilder();

		try {
			// Only the first argument is used; any further arguments are ignored.
			queryStr = args[0];
			//New parsing of the IQL query to populate the ASG
			ASG asg = new ASG(queryStr);
			throw new NotImplementedException("Not implemented!");
		} catch (AutoMedException ex) {
			sb.append("Exception: could not execute query: " + ex.getMessage());
			// Unlike the usage output, this message ends with no line break.
			out.print(sb);
			out.flush();
			return false;
		}
	}

}
