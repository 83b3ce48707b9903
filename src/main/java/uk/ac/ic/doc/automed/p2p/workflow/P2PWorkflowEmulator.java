/*
 * Workflow variant that does no schema work: wrapping returns null, and the extend and HDM steps
 * return the schema they receive. Peer creation is not overridden, so it comes from the parent
 * workflow.
 */
package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;

public class P2PWorkflowEmulator extends P2PWorkflow {

	/**
	 * @param peer
	 * @param cmd
	 */
	public P2PWorkflowEmulator(Peer peer, CommandLine cmd) {
		super(peer, cmd);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow#wrapSchema()
	 */
	@Override
	protected Schema wrapSchema() throws AutoMedException {
		// Null signals that no source schema was wrapped.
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
