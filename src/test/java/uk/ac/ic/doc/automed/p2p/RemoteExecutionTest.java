package uk.ac.ic.doc.automed.p2p;

import static org.junit.Assert.*;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * A peer asks a peer running in another JVM to execute a workflow (REXEP).
 */
public class RemoteExecutionTest {

	/** The peer that executes the workflows it is asked to; runs until its input closes. */
	public static class Target {
		/**
		 * "ready" is printed once rexTarget runs, so startJvm returns only when it can be asked.
		 * The peer runs until the parent closes this process's input.
		 */
		public static void main(String[] args) throws Exception {
			AppToolKit.setConfigFile("p2pcfg-test.xml");
			Peer p = Peer.newPeer("rexTarget", new uk.ac.ic.doc.automed.p2p.state.PeerStateHandler(), null, null, true, null);
			System.out.println("ready");
			System.in.read();
			p.shutdown();
			System.exit(0);
		}
	}

	@Test
	public void peerExecutesTheWorkflowAnotherPeerSends() throws Exception {
		// Set before startDSP, so the directory service peer and both peers share the test
		// settings.
		AppToolKit.setConfigFile("p2pcfg-test.xml");
		DirectoryServicePeer dsp = (DirectoryServicePeer) P2PNetworkFactory.startDSP("127.0.0.1");
		if (!Schema.exists("p2ptest_rex"))
			Schema.createSchema("p2ptest_rex");
		Process target = P2PNetworkTest.startJvm(Target.class);
		Peer asker = null;
		try {
			asker = Peer.newPeer("rexAsker", new uk.ac.ic.doc.automed.p2p.state.PeerStateHandler(), null, null, true, null);
			// feature 32: publish the schema named by -aPS to the directory service peer
			P2PWorkflow wf = new MainApp().getWorkflowInstance(asker,
					new String[] {"-aT", "simple", "-aW", "32", "-aPS", "p2ptest_rex"}, false);
			asker.getREXEP().askToExecuteWorkflow(new PeerProcessDescription("127.0.0.1", "rexTarget"), wf, false);
			// The workflow ran on rexTarget, so the directory links exactly one association of
			// p2ptest_rex to rexTarget, not to rexAsker.
			assertEquals(1, dsp.getDirectory().getPeerSchemaAssociations("rexTarget", "p2ptest_rex").size());
		} finally {
			// Closing the input lets Target shut its peer down and exit, so waitFor returns.
			target.getOutputStream().close();
			target.waitFor();
			if (asker != null)
				asker.shutdown();
		}
	}
}
