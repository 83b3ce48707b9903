/*
 * Sends a workflow's persistent attributes as the content of an ASK message in context
 * EXEC_WORKFLOW. On the target, the listener turns each entry into a "-key value" argument pair,
 * builds the workflow through MainApp and answers confirm or fail. Both ends rely on the state
 * that getInstance sets: _mainPeer is set only when it is given a peer that is not a directory
 * service peer, and the inherited _msgService does the sending.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.MessageHandler;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * The remote execution protocol: a peer asks another peer to run a workflow,
 * given by its "a*" options; the other peer runs it and confirms, or fails with
 * a description.
 */
public class REXEP extends AbstractProtocol {

	protected REXEP(Peer mainPeer) {
		super(mainPeer);
	}

	/**
	 * Each call with a plain peer rebinds _mainPeer and registers the request listener on it, on
	 * the one REXEP shared per JVM.
	 */
	public static REXEP getInstance(Peer mainPeer) {
		return (REXEP) AbstractProtocol.getInstance(REXEP.class, mainPeer);
	}

	/**
	 * Asks a peer to execute the workflow. Synchronous, it waits until the peer
	 * has run it and checks the confirmation; asynchronous, it only sends the
	 * request.
	 */
	public void askToExecuteWorkflow(PeerProcessDescription target, P2PWorkflow wf, boolean async)
			throws AutoMedException {
		AbstractMessage msg = Util.getAskRequest(_mainPeer.getName(), target.getName(),
				P2PConstants.CONTEXT_CONST.EXEC_WORKFLOW, wf.getPersistentAttributes());
		// An asynchronous send gets no reply, so a fail from the target is never seen here.
		if (async) {
			_msgService.doStatelessRequest(_mainPeer, msg, target, false);
			return;
		}
		AbstractMessage reply = _msgService.doSimpleAnonymousRequest(_mainPeer, msg, target);
		// Checks that the reply is a CONFIRM, which executeWorkflow sends once the workflow was
		// built.
		MessageHandler.validateReply(reply, P2PConstants.CONFIRM);
	}

	/**
	 * Runs the workflow of a request on this peer.
	 */
	private void executeWorkflow(AbstractMessage request, ResponseHandler output) throws CommunicationException {
		Map options = request.getContent();
		List args = new ArrayList();
		// Example: content {a: x, b: 3} becomes ["-a", "x", "-b", "3"]; the pair order follows the
		// map's key order, and a null value becomes the text "null".
		for (Iterator it = options.keySet().iterator(); it.hasNext();) {
			String opt = (String) it.next();
			args.add("-" + opt);
			args.add(String.valueOf(options.get(opt)));
		}
		if (Debugger.atSectionDebugLevel(3, 1))
			Logger.debug("REXEP", "executeWorkflow()", "peer " + _mainPeer.getName() + " executes workflow " + args
					+ " for peer " + request.getSender());
		P2PWorkflow wf = new MainApp().getWorkflowInstance(_mainPeer, (String[]) args.toArray(new String[args.size()]), true);
		// A null workflow is answered with fail naming the arguments; any other result is answered
		// with confirm.
		if (wf == null)
			Util.outputFailMessage(request, "Peer " + _mainPeer.getName() + " failed to execute workflow " + args, output);
		else
			Util.outputConfirm(request.getRequestId(), output);
	}

	/**
	 * Directory service peers handle no workflow requests, so nothing is registered for them.
	 */
	protected void registerDirectoryHandlers() {
	}

	protected void registerPeerHandlers() {
		_mainPeer.addRequestListener(new AbstractRequestListener() {
			public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler) throws CommunicationException {
				try {
					AbstractMessage rMsg = Util.getMessageFromBytes(dataReceived);
					// Anything but an ASK in context EXEC_WORKFLOW returns null, unclaimed; the
					// flag is returned after executeWorkflow has answered.
					if (!rMsg.getPerformative().equals(P2PConstants.ASK)
							|| !rMsg.getContext().equals(P2PConstants.CONTEXT_CONST.EXEC_WORKFLOW))
						return null;
					executeWorkflow(rMsg, outputHandler);
					return Constants.FOUND_NWK_HANDLER_FLAG;
				} catch (MalformedMessageException mme) {
					throw new CommunicationException("Failed to handle workflow request due to " + mme.getMessage(), mme);
				}
			}
		});
	}
}
