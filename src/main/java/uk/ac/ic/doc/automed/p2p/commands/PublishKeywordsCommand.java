/*
 * Shell command that extracts keywords from each named schema and advertises them through the
 * current peer's SICP component. Each argument gets its own buffer and output block, so a missing
 * schema or an offline peer is reported for that name and the loop continues with the next.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;
import java.util.Map;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.reps.Schema;

public class PublishKeywordsCommand implements Command
{
    private static final String[] NAMES = { "publishkeywords" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "publishkeywords <schema name>";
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
	        
	        out.print("Publishing keywords for schema " + schemaName + "\r\n" );
	        
	        try {
	        	if (!Schema.exists(schemaName)) {
	        		sb.append("Schema " + schemaName + " does not exist!").append("\r\n");
	        	}
	        	else {
	        		
        				// get schema and keywords
        				Schema s = Schema.getKnownSchema(schemaName);
        				// Keywords are gathered before the login check, so that work runs even
        				// when publishing is then refused.
        				Map keywordMap = DataToolKit.getKeywords(s, true);
        				
        				// publish 
        				Peer p = (Peer) Peer.getAutoMedPeer();
        				// Publishing needs a peer that exists and has joined the network;
        				// otherwise the schema is only reported as not logged in.
        				if (p == null || !p.isJoinedNetwork())
        					sb.append("Not logged in!").append("\r\n");
        				else {        									
        					// The keyword map is advertised under the schema's own name.
        					p.getSICP().advertiseKeywords(s.getName(), keywordMap);
        					sb.append("Done!").append("\r\n");
        				}        				
	        	}	        	
	        } catch (AutoMedException ex) {
	        	// Only AutoMedException is caught, so other exceptions end the whole command
	        	// rather than just one schema.
	        	ex.printStackTrace();
	        	sb.append("Error indexing schema " + schemaName + ". Cause: " + ex.getMessage())
		        	.append("\r\n");			
	        }
	        
	        out.print(sb.toString());
			out.print("\r\n");
			out.flush();										 
        }
        
        return false;
    }
}
