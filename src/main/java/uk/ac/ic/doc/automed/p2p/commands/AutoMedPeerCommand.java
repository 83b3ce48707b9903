/*
 * Shell command that starts or stops the peer for one host. execute parses -S, -c and -h, and
 * derives the peer name as the fixed domain plus "_" plus the host. It then either shuts down a
 * peer found under that name or creates one when none exists yet. Output is gathered in a buffer
 * and written at the end, and the method returns false on every path.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.util.Debugger;

public class AutoMedPeerCommand  implements Command
{
	private static final String[] NAMES = { "automedpeer" };
	
	public String [] getNames(){
		return NAMES;
	}
	
	public String getHelp(){
		return("automedpeer <[-S] | [-c data_source_config_file] [-h host_name]>");
	}
	
	public boolean execute(ShellContext context) 
    {
		context.getShellServer();
		DHT dht = (DHT)context.getOpaqueData();
		PrintStream out = context.getOutputStream();
		String[] args = context.getArguments();
			
		StringBuffer sb = null;
		sb = new StringBuffer();

		String host = null;
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		Options opts = new Options();
		opts.addOption("S", false, "shutdown the peer");
		opts.addOption("c", true, "data source config file");
		opts.addOption("h", true, "host name");
		try
		{
			// A parse failure prints the usage and stops before any peer is touched.
			cmd = parser.parse(opts, args);
		}
		catch(ParseException e)
		{
			out.print("There is an invalid option.\r\n");
			out.print("usage: " + getHelp() + "\r\n");
			out.flush();
			e.printStackTrace();
			return false;
		}
		boolean stop = false;
		if(cmd.hasOption("S"))
			stop = true;
		String optVal = cmd.getOptionValue("h");
		if(optVal != null)
			host = optVal;
		optVal = cmd.getOptionValue("c");
		String repCfgFile = null;
		if(optVal != null)
			repCfgFile = optVal;
		
		if (host == null)
		{
			// Without -h the host defaults to this DHT node's own hostname, which is also how
			// PublishSchemaCommand rebuilds the peer name.
			host = dht.getSelfIDAddressPair().getAddress().getHostname();
		}
		String domain = "uk.ac.ic_doc.p2pdi";
		String peerName = domain + "_" + host;
		if (stop)
		{
			//to shutdown a peer on host
			Peer ampeer = (Peer) Peer.getAutoMedPeer(peerName);
			if (ampeer != null)
				ampeer.shutdown();
			sb.append("shutdown");
			sb.append("\r\n");
		}
		else
		{
			out.print("Starting peer " + host + "\r\n");
			try {
				Peer ampeer = (Peer) Peer.getAutoMedPeer(peerName);
				// An existing peer under this name is left as it is. Only a missing one causes
				// four steps: the domain config is loaded if absent, the peer name is registered
				// in it, the debug level is set, and a new peer process is created with the -c
				// file, which may be null.
				if (ampeer==null) {
					if (!AppToolKit.hasConfig(domain))
						AppToolKit.getConfig(domain);	
					
					AppToolKit.addPeerConfig(domain, peerName);
					Debugger.setSectionDebugLevel( new String[] {"-d", "3.5"});
					ampeer = Peer.newPeerProcess(peerName, new PeerStateHandler(), repCfgFile, true);
				}
			} catch (AutoMedException ex) {
				ex.printStackTrace();
				sb.append("Error starting peer " + peerName + ". Cause: " + ex.getMessage())
					.append("\r\n");				
			}
		}
		out.print(sb.toString());
		out.print("\r\n");
		out.flush();
		
		return false;
    }
}
