/*
 * Shell command that looks up one key in the DHT and prints the stored values after
 * DataToolKit.processASGIndexCol has turned them into the result shown.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;
import java.util.Collection;

import ow.dht.DHT;
import ow.id.ID;
import ow.tool.dhtshell.Utility;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.p2p.util.DataToolKit;

public class GetCommand implements Command {
	private static final String[] NAMES = { "get" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "[automed] get <key>";
    }

    public boolean execute(ShellContext context) {
        DHT dht = (DHT) context.getOpaqueData();
        PrintStream out = context.getOutputStream();
        String[] args = context.getArguments();
        if (args.length < 1) {
            out.print("usage: " + getHelp() + "\r\n");
            out.flush();
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // The key text is parsed into an ID of the byte length this DHT's routing algorithm is
        // configured with, so it matches the IDs the DHT stores under.
        ID key = Utility.parseID(args[0], dht.getRoutingAlgorithmConfiguration().getIDSizeInByte());
        try {
    		sb.append("key:   ").append(args[0]).append(" - ").append(key).append("\r\n");
    		
    		Collection values = dht.get(key, null);
    		Collection result = null; 
    		// A null result prints an empty value line, and exceptions from the lookup are
    		// reported in the output instead of escaping.
    		if(values != null)
    		{
    			 result = DataToolKit.processASGIndexCol(values);
    			sb.append("value: ").append(result + "").append("\r\n");
    		}
    		else
    			sb.append("value:").append("\r\n");
        } catch (Exception ex) {
        	sb.append("Exception " + ex.getClass().getName() + ":  " + ex.getMessage());
        }
        out.print(sb);
        out.flush();
        return false;
	}
}
