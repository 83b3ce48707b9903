/*
 * Shell command that publishes each named schema through the SICP component of this host's peer.
 * For every argument it checks that the schema exists and rebuilds the peer name from the fixed
 * domain and the DHT node's own hostname. It publishes only if that peer is found and has joined
 * the network.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;

public class PublishSchemaCommand implements Command
{
    private static final String[] NAMES = { "publishschema" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "publishschema <schema name>";
    }

    public boolean execute(ShellContext context) {
        context.getShellServer();
        DHT dht = (DHT)context.getOpaqueData();
        PrintStream out = context.getOutputStream();
        String[] args = context.getArguments();
        if (args.length < 1)
        {
        	out.print("usage: " + getHelp() + "\r\n");
        	out.flush();
        	return false;
        }
        
        StringBuffer sb = null;
        for (int i = 0; i < args.length; i++)
        {
        	sb = new StringBuffer();
	        String schemaName = args[i];
	        
	        out.print("Publishing schema " + schemaName + "\r\n" );
	        
	        try {
	        	if (!Schema.exists(schemaName)) {
	        		sb.append("Schema " + schemaName + " does not exist!").append("\r\n");
	        	}
	        	else {
        				// The name is built the same way AutoMedPeerCommand builds it when started
        				// without -h. A peer started with a different -h host is not found here
        				// and is reported as not logged in.
        				String domain = "uk.ac.ic_doc.p2pdi";
        				String host = dht.getSelfIDAddressPair().getAddress().getHostname();
        				String peerName = domain + "_" + host;
        				Peer ampeer = (Peer) Peer.getAutoMedPeer(peerName);
        				// publish 
        				if (ampeer == null || !ampeer.isJoinedNetwork())
        					sb.append("Error: peer not logged in");
        				else {
        					// Only the schema name is passed; the other two arguments are null.
        					ampeer.getSICP().publishSchema(schemaName, null, null);
        					sb.append("Done!").append("\r\n");
        				}
	        	}	        	
	        } catch (AutoMedException ex) {
	        	// Each schema gets its own buffer, so a failure is reported and the next name is
	        	// still tried.
	        	ex.printStackTrace();
	        	sb.append("Error publishing schema " + schemaName + ". Cause: " + ex.getMessage())
		        	.append("\r\n");			
	        }        
	        out.print(sb.toString());
			out.print("\r\n");
			out.flush();
        }
        
        return false;
    }
}
