/*
 * Builds the workflow's peer from command-line options: it picks a host name, sets the P2P config
 * file and debug level, then starts the peer through the network factory. The schema steps do no
 * work: wrapping yields null and the other two steps return their input unchanged.
 */
package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.P2PNetworkFactory;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;

public class P2PWorkflowDSP extends P2PWorkflow {

	/**
	 * @param peer
	 * @param cmd
	 */
	public P2PWorkflowDSP(Peer peer, CommandLine cmd) {
		super(peer, cmd);
	}
	
	protected Peer createDSPeerInstance() throws AutoMedException {
		String host = null;
		
		// The host comes from -aH first. Otherwise it is the host part of -s, so "p1:9000" gives
		// "p1". Failing both, it is "test" plus the current time in milliseconds.
		if (cmd.hasOption("aH"))
			host = cmd.getOptionValue("aH");
		else
			if (cmd.hasOption("s")) {
				String selfHostPort = cmd.getOptionValue("s");
				host = Util.split(selfHostPort, ":")[0];
			}
			else
				host = "test" + System.currentTimeMillis();
		
		String repCfgFile = null;
		String p2pcfg = null;
		String optVal = null;

		optVal = cmd.getOptionValue("aC");
		if (optVal != null) repCfgFile = optVal;
		optVal = cmd.getOptionValue("aF");
		if (optVal != null)	p2pcfg = optVal;
		if (p2pcfg == null) p2pcfg = "p2pcfg.xml";
		
		// The config file is set ahead of starting the peer below. It defaults to p2pcfg.xml when
		// -aF is absent.
		AppToolKit.setConfigFile(p2pcfg);
						
		optVal = cmd.getOptionValue("aD");
		// The level is passed as a "-d" option pair, in the same form as a command-line argument
		// array.
		if(optVal != null) 	Debugger.setSectionDebugLevel(new String[] {"-d", optVal});
					
		Peer ampeer = P2PNetworkFactory.startDSP(host);
		
		return ampeer;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow#createPeer()
	 */
	@Override
	protected Peer createPeer() throws AutoMedException {
		// Peer creation is routed to the option-driven setup above.
		return createDSPeerInstance();
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow#wrapSchema()
	 */
	@Override
	protected Schema wrapSchema() throws AutoMedException {
		// No source is wrapped here, so later steps receive null.
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow#extendSchema(uk.ac.ic.doc.automed.reps.Schema)
	 */
	@Override
	protected Schema extendSchema(Schema s) throws AutoMedException {
		return s;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow#transformToHDM(uk.ac.ic.doc.automed.reps.Schema)
	 */
	@Override
	protected Schema transformToHDM(Schema s) throws AutoMedException {
		return s;
	}

}
