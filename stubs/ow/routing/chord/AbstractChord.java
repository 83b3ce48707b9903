// Stand-in for Overlay Weaver's ow.routing.chord.AbstractChord, which no registry serves: the
// linear walker's ring with a finger table, kept from every node this node comes to know.
package ow.routing.chord;

import java.security.InvalidAlgorithmParameterException;

import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.Tag;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingService;
import ow.routing.linearwalker.LinearWalker;

public abstract class AbstractChord extends LinearWalker {
	protected FingerTable fingerTable;

	protected AbstractChord(RoutingAlgorithmConfiguration config, RoutingService routingSvc)
		throws InvalidAlgorithmParameterException {
		super(config, routingSvc);
		if (!(config instanceof ChordConfiguration))
			throw new InvalidAlgorithmParameterException("The given config is not a ChordConfiguration.");
		fingerTable = new FingerTable(config.getIDSizeInByte(), this, selfIDAddress,
			((ChordConfiguration) config).getAggressiveJoiningMode());
	}

	public void touch(IDAddressPair node) {
		super.touch(node);
		fingerTable.put(node);
	}

	public void forget(IDAddressPair node) {
		super.forget(node);
		fingerTable.remove(node);
	}

	protected void prepareHandlers(boolean connectHandler) {
		super.prepareHandlers(false);
		if (connectHandler)
			runtime.addMessageHandler(Tag.REQ_CONNECT.getNumber(), new ReqConnectMessageHandler());
	}

	public String getRoutingTableString() {
		return super.getRoutingTableString() + "\nfinger table: " + fingerTable;
	}

	/** The linear walker's REQ_CONNECT answer; the sender also enters the finger table. */
	protected class ReqConnectMessageHandler extends LinearWalker.ReqConnectMessageHandler {
		protected ReqConnectMessageHandler() {
			(AbstractChord.this).super();
		}

		public Message process(Message msg) {
			Message reply = super.process(msg);
			fingerTable.put((IDAddressPair) msg.getContents()[0]);
			return reply;
		}
	}
}
