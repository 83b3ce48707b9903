/*
 * Shell command that indexes each named schema through the Indexer component held by AppContext.
 * Every argument is handled in turn with its own message buffer, so a missing or failing schema is
 * reported and the loop moves on to the next.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.reps.Schema;

public class IndexSchemaCommand implements Command
{
    private static final String[] NAMES = { "indexschema" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "indexschema <schema name>";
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
        AppContext cxt = AppContext.getInstance();
        // The Indexer is fetched once and reused for every schema in the loop.
        Indexer index = (Indexer)cxt.getComponent(Indexer.class);
        for (int i = 0; i < args.length; i++)
        {
        	sb = new StringBuffer();
	        String schemaName = args[i];
	        
	        out.print("Indexing schema " + schemaName + "\r\n" );
	        
	        try {
	        	// Unknown names are reported without calling the indexer.
	        	if (!Schema.exists(schemaName)) {
	        		sb.append("Schema " + schemaName + " does not exist!").append("\r\n");
	        	}
	        	else {
	        				// The schema's own name is passed as the index name, with the fixed
	        				// flag value 56 and null as the third argument.
	        				Schema s = Schema.getKnownSchema(schemaName);
	        				// index flags
	        				index.indexSchema(s, s.getName(), null, 56);
	        				sb.append("Done!").append("\r\n");
	        	}	        	
	        } catch (AutoMedException ex) {
	        	// Only AutoMedException is caught here; other runtime exceptions leave the loop
	        	// and end the command.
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
