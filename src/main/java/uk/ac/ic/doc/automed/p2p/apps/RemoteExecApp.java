/*
 * Command-line launcher that asks one or more remote peers to run a "simple" workflow built from
 * the parsed options. startApp parses the arguments, creates a local workflow and takes its peer.
 * It then either sends that workflow to the single host named by -url and -name, or, when -file is
 * given, reads a host list, builds one option set per host and submits one task per host to a
 * bounded thread pool. Every task shares the same local peer and creates its own workflow from its
 * own option set. The local peer is shut down after the requests return.
 */
package uk.ac.ic.doc.automed.p2p.apps;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow;
import uk.ac.ic.doc.automed.util.Debugger;

public class RemoteExecApp extends MainApp
{
	public RemoteExecApp(){
		super();
	}
	
	/**
	 * Adds the remote-target options to whatever the parent class defines, so parsing accepts both
	 * sets.
	 */
	public Options getCmdOptions()
	{
		Options opts = super.getCmdOptions();
		
		opts.addOption (new Option("url", "remoteHostURL", true, "remote host address"));
		opts.addOption (new Option("name", "remoteHostName", true, "remote host name"));
		opts.addOption (new Option("file", "remoteHostFile", true, "a file containing a list of remote nodes to use"));
		opts.addOption (new Option("range", "range", true, "range of peer indexes in the form: <x,y>"));
		
		return opts;
	}

	protected void printError (String msg, Throwable ex)
	{
		System.err.println(msg);
		if (ex != null)
			ex.printStackTrace();
	}
	
	public void startApp (String[] args)
	throws Exception
	{
		// Fewer than two arguments cannot name a target, so help is printed and the JVM exits with
		// status 0.
		if (args == null || args.length <= 1) {
			printHelp();
			System.exit(0);
		}

		Options myopts = getCmdOptions();
		CommandLine mycmd = parseArgs(myopts, args);
		
		// check debug flag
	    String debug = mycmd.getOptionValue("aD");
	    if (debug != null) {
	    	Debugger.setSectionDebugLevel( new String[] {"-d", debug});
	    }
		P2PWorkflow wf = getWorkflowInstance(null, "simple", mycmd, true);
		final Peer p = wf.getPeer();

		String hfile = mycmd.getOptionValue("file");
		String rurl = mycmd.getOptionValue("url");
		String rname = mycmd.getOptionValue("name");
		final String indexRange = mycmd.getOptionValue("range");
		
		if (hfile != null) {
			// send workflow to multiple hosts			
			int start = -1, end = -1;
			try {
				if (indexRange != null) {
					String[] split = Util.split(indexRange, ",");
					// The range is written as <x,y>: the first part drops its leading '<' and the
					// second drops its trailing '>', so "<3,7>" gives start 3 and end 7. A missing
					// or malformed range leaves both at -1 once the error is printed.
					start = Integer.parseInt(split[0].substring(1));
					{
						String s = split[1];
						end = Integer.parseInt(s.substring(0, s.length() - 1));
					}
				}
			} catch (Exception ex) {
				printError("Invalid index range: " + indexRange, ex);
			}
			
			InputStream is = null;
			// A bare name with no slash or backslash is resolved through Util.getAutoMedFile under
			// "resources"; anything containing a separator is opened as a filesystem path.
			if (hfile.indexOf("/") == -1 && hfile.indexOf("\\") == -1) {
				is  = Util.getAutoMedFile("resources", hfile, getClass());
			}
			else
				is = new FileInputStream(hfile);
			
			Options opts = getCmdOptions();
			CommandLine[] cmds = parseArgs(mycmd.getOptions(), opts, start, end, is);
			if (cmds != null) {
				// At most ten requests run at once: 4 hosts get 4 threads, while 25 hosts get 10.
				int numThreads = Math.min(cmds.length, 10);
				ExecutorService eserv = Executors.newFixedThreadPool(numThreads);
				System.out.println ("Executing workflow on peer range: <" + start + "," + end + ">");
				for (int i = 0; i < cmds.length; i++) {
					final CommandLine cmd = cmds[i];
					String purl = cmd.getOptionValue("peerURL");
					String pname = cmd.getOptionValue("peerName");
					
					final PeerProcessDescription ppd = new PeerProcessDescription(purl, pname);
					Runnable r = new Runnable() {
						public void run() {
							try {
								System.out.println ("Executing workflow on peer: " + ppd.getName() + "...");								
								P2PWorkflow pwf = getWorkflowInstance(p, "simple", cmd, false);
								p.getREXEP().askToExecuteWorkflow(ppd, pwf, true);
								System.out.println ("Done " + ppd.getName() + "!");
							} catch (Exception ex) {
								printError("Exception while executing work flow on peer " + ppd.getName(), ex);
							}
						}						
					};
					eserv.submit(r);
				}
				// shutdown stops new submissions and lets isTerminated turn true once the queued
				// tasks end; without it the wait loop below would never exit.
				eserv.shutdown();
				System.out.println ("Waiting for executions to finish");				
				while (! eserv.isTerminated()) {
					System.out.print(".");					 
					Thread.sleep(100);					
				}
			}
		} else {
			// single host
			PeerProcessDescription ppd = new PeerProcessDescription(rurl, rname);
			System.out.println ("Executing workflow on peer: " + ppd.getName() + "...");
			p.getREXEP().askToExecuteWorkflow(ppd, wf, false);
			System.out.println ("Done " + ppd.getName() + "!");
		}
		System.out.println ("END");
		p.shutdown();
	}
	
	public static void main (String[] args)
	{
		try {
			RemoteExecApp app = new RemoteExecApp();
			app.startApp(args);
			// startApp returns normally only after the peer has been shut down, giving exit status
			// 0; any exception gives -1.
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}		
	}	
}
