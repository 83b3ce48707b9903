/*
 * Shell command "wrapschema" that wraps each named schema in turn through the local peer. For
 * every argument it builds the peer name from a fixed domain and this node's DHT host name, looks
 * that peer up, and calls wrapSchema only when the peer exists and has joined the network.
 * Otherwise, or on an AutoMedException, an error line is printed and the loop moves on to the next
 * name.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Peer;

public class WrapSchemaCommand implements Command {

	private static final String[] NAMES = new String[] { "wrapschema" };

	@Override
	public String[] getNames() {
		return NAMES;
	}

	@Override
	public String getHelp() {
		return "wrapschema <schema name>";
	}

	@Override
	public boolean execute(ShellContext context) {
		context.getShellServer();
		DHT dht = (DHT) context.getOpaqueData();
		PrintStream out = context.getOutputStream();

		String args[] = context.getArguments();

		if(args.length < 1) {
			out.print("usage: " +this.getHelp()+"\r\n");
			out.flush();
			return false;
		}

		StringBuffer sb = null;
		String domain;
		String host;
		String peerName;
		
		// A failure on one schema does not stop the rest, because the exception is caught inside
		// the loop.
		for(int i = 0; i < args.length; i++) {
			sb = new StringBuffer();
			String schemaName = args[i];
			out.print("Wrapping schema "+schemaName+"\r\n");
			try {
                //Assemble peer name
                domain = "uk.ac.ic_doc.p2pdi";
                host = dht.getSelfIDAddressPair().getAddress().getHostname();
                // For example, host name "node1" gives the peer name "uk.ac.ic_doc.p2pdi_node1".
                peerName = domain+"_"+host;
				final Peer ampeer = (Peer)Peer.getAutoMedPeer(peerName);
				if ( ampeer != null && ampeer.isJoinedNetwork() ) {
				    ampeer.getSICP().wrapSchema(schemaName, null);
                    sb.append("Done!").append("\r\n");
				} else {
                    sb.append("Error: peer "+peerName+" not logged in");
                }
			} catch(AutoMedException ex) {
				ex.printStackTrace();
				sb.append("Error wrapping schema "+schemaName+". Cause: "+ex.getMessage()).append("\r\n");
			}
			out.print(sb.toString());
			out.print("\r\n");
			out.flush();
		}
		// False is returned even when every schema was wrapped.
		return false;

	}

}
