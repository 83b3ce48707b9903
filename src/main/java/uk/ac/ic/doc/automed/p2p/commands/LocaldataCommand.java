/*
 * Implements the localdata shell command: it takes the DHT from the shell context's opaque data,
 * prints how many keys this node holds locally, then prints each key and its locally held values,
 * passed through DataToolKit.processASGIndexCol and printed as text.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ow.dht.DHT;
import ow.id.ID;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.p2p.util.DataToolKit;

/**
 * Prints the keys this peer holds in the DHT with their values.
 */
public class LocaldataCommand implements Command {
	private static final String[] NAMES = { "localdata" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "[automed] localdata";
    }

    public boolean execute(ShellContext context) {
        // The shell context must carry the DHT as its opaque data; any other object makes this
        // cast throw ClassCastException.
        DHT dht = (DHT) context.getOpaqueData();
        PrintStream out = context.getOutputStream();

        StringBuilder sb = new StringBuilder();
        Set keys = dht.getLocalKeys();
        sb.append("keys held: ").append(keys.size()).append("\r\n");
        for (Iterator it = keys.iterator(); it.hasNext();) {
        	ID key = (ID) it.next();
        	Collection values = dht.getValueLocally(key);
        	sb.append("key:   ").append(key).append("\r\n");
        	// A key whose local lookup returns null prints only its key line, with no value line.
        	if (values != null)
        		sb.append("value: ").append(DataToolKit.processASGIndexCol(values) + "").append("\r\n");
        }
        out.print(sb);
        out.flush();
        return false;
	}
}
