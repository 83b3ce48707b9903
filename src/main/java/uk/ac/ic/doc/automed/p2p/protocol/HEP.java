package uk.ac.ic.doc.automed.p2p.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedMessagingHelper;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.DirectoryServicePeer;
import uk.ac.ic.doc.automed.p2p.KeepAliveMessageHandler;
import uk.ac.ic.doc.automed.p2p.MessageHandler;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.UnsuccessfulReplyException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.communication.MulticastServer;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.communication.ServerFactory;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectory;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.Threadable;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * The hello protocol: a peer joins the domain of its directory service peer by
 * saying hello, keeps itself alive there, and says goodbye when it stops. The
 * channel is {@link Constants#PROT_TCP}, {@link Constants#PROT_UDP} (both to the
 * server address and port of the domain) or
 * {@link Constants#PROT_UDP_MULTICAST} (to the group of all directory service
 * peers).
 */
public class HEP {

	/**
	 * Keyed by "peerName@channel", so one peer may hold one instance per channel.
	 */
	private static Map _instances = new HashMap();

	private AutoMedPeer _peer;

	private String _channel;

	private HEP(AutoMedPeer peer, String channel) {
		_peer = peer;
		_channel = channel;
	}

	/**
	 * Returns the hello protocol of a peer on a channel.
	 */
	public static synchronized HEP getInstance(AutoMedPeer peer, String channel)
			throws CommunicationException, AutoMedException {
		// The channel is checked before the lookup, so an unknown channel is never cached.
		if (!Constants.PROT_TCP.equals(channel) && !Constants.PROT_UDP.equals(channel)
				&& !Constants.PROT_UDP_MULTICAST.equals(channel))
			throw new CommunicationException("Unknown hello channel " + channel);
		String key = peer.getName() + "@" + channel;
		HEP hep = (HEP) _instances.get(key);
		if (hep == null) {
			hep = new HEP(peer, channel);
			_instances.put(key, hep);
		}
		return hep;
	}

	// -------------------------------------------------------------------------
	//                      Directory side
	// -------------------------------------------------------------------------

	/**
	 * Makes the directory service peer answer hello, keep alive and goodbye
	 * messages. A udp channel other than the peer's own protocol gets its own
	 * server on the domain's server port; the multicast channel joins the group of
	 * all directory service peers.
	 */
	public void initDirectoryPeerHello(final DirectoryServicePeer dsp) throws CommunicationException, AutoMedException {
		dsp.addRequestListener(new AbstractRequestListener() {
			public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler) throws CommunicationException {
				try {
					AbstractMessage rMsg = Util.getMessageFromBytes(dataReceived);
					// Only ADVERTISE messages with a HELLO, KEEP_ALIVE or UNREGISTER_PEER context
					// are answered here; all other messages return null.
					if (!rMsg.getPerformative().equals(P2PConstants.ADVERTISE))
						return null;
					String cxt = rMsg.getContext();
					if (cxt.equals(P2PConstants.HELLO))
						confirmHello(dsp, rMsg, outputHandler);
					else if (cxt.equals(P2PConstants.KEEP_ALIVE))
						confirmKeepAlive(dsp, rMsg, outputHandler);
					else if (cxt.equals(P2PConstants.UNREGISTER_PEER))
						confirmGoodbye(dsp, rMsg, outputHandler);
					else
						return null;
					// The flag is returned once one of the three handlers has written its reply,
					// whether success or fail.
					return Constants.FOUND_NWK_HANDLER_FLAG;
				} catch (MalformedMessageException mme) {
					// A message that lacks a required field becomes a CommunicationException that
					// keeps the cause.
					throw new CommunicationException("Failed to handle hello message due to " + mme.getMessage(), mme);
				}
			}
		});
		AppToolKit.NodeConfig cfg = dsp.getPeerConfig();
		P2PDirectory directory = dsp.getDirectory();
		// A separate udp daemon on the domain's server port is started only when the peer's own
		// comm protocol is not already udp. A tcp channel adds nothing beyond the listener.
		if (_channel.equals(Constants.PROT_UDP) && !cfg.getCommProtocol().equalsIgnoreCase(Constants.PROT_UDP)) {
			AutoMedMessagingHelper.createDaemon(dsp.getName() + " hello", Constants.PROT_UDP, cfg.getServerPort(),
					directory, true);
		} else if (_channel.equals(Constants.PROT_UDP_MULTICAST)) {
			MulticastServer host = ServerFactory.getMulticastHost(Constants.MULTICAST_ALL_DSP_ADDRESS, directory,
					Constants.MULTICAST_ALL_DSP_PORT, AppToolKit.getCommProperties());
			// The multicast host joins the group shared by all directory service peers and runs in
			// its own thread.
			new TimedThread("MulticastServer [" + dsp.getName() + " hello]", 0L, host, true);
		}
	}

	/**
	 * Registers the peer that says hello, active now, and tells it its address.
	 */
	private void confirmHello(DirectoryServicePeer dsp, AbstractMessage request, ResponseHandler output)
			throws CommunicationException, MalformedMessageException {
		Map content = request.getContent();
		// Peer name, host and port are required; domain, description and DHT address may be
		// absent.
		PeerDescription pd = new PeerDescription(Util.getNotNullString(content, P2PConstants.PEER_NAME),
				Util.getOptionalString(content, P2PConstants.DOMAIN));
		pd.setURL(Util.getNotNullString(content, P2PConstants.PEER_HOST));
		pd.setPort(Util.getNotNullString(content, P2PConstants.PORT));
		pd.setDescription(Util.getOptionalString(content, P2PConstants.DESCRIPTION));
		pd.setDHTAddress(Util.getOptionalString(content, P2PConstants.DHT_ADDRESS));
		if (Debugger.atSectionDebugLevel(3, 1))
			Logger.debug("HEP", "confirmHello()", "hello from peer " + pd.getName() + " at " + pd.getURL() + ":" + pd.getPort());
		// A refused registration gets a fail reply and no HELLO_ACK.
		if (!dsp.getDirectory().registerPeer(pd)) {
			Util.outputFailMessage(request, "Failed to register peer " + pd.getName(), output);
			return;
		}
		Map replyContent = new HashMap();
		// The address as seen from the directory side is sent back, so the peer learns its own
		// address.
		replyContent.put(P2PConstants.YOUR_ADDRESS, output.getRemoteAddress());
		replyContent.put(P2PConstants.NAME, dsp.getName());
		replyContent.put(P2PConstants.DOMAIN, dsp.getPeerConfig().getFQDomain());
		output.serialiseOutput(new AbstractMessage(P2PConstants.TELL, request.getRequestId(), dsp.getName(),
				request.getSender(), P2PConstants.HELLO_ACK, replyContent));
	}

	/**
	 * Marks a registered peer active now; a peer that is not registered (any
	 * more) gets "fail" and has to say hello again.
	 */
	private void confirmKeepAlive(DirectoryServicePeer dsp, AbstractMessage request, ResponseHandler output)
			throws CommunicationException, MalformedMessageException {
		Map content = request.getContent();
		String name = Util.getNotNullString(content, P2PConstants.PEER_NAME);
		String host = Util.getNotNullString(content, P2PConstants.PEER_HOST);
		// An unknown name and host pair gets a fail reply, which makes a peer that is keeping
		// itself alive say hello again.
		if (!dsp.getDirectory().keepPeerAlive(name, host)) {
			Util.outputFailMessage(request, "Peer " + name + " at " + host + " is not registered", output);
			return;
		}
		Map replyContent = new HashMap();
		replyContent.put(P2PConstants.STATUS, Constants.PEER_STATUS_ACTIVE);
		output.serialiseOutput(new AbstractMessage(P2PConstants.TELL, request.getRequestId(), dsp.getName(),
				request.getSender(), P2PConstants.KEEP_ALIVE, replyContent));
	}

	private void confirmGoodbye(DirectoryServicePeer dsp, AbstractMessage request, ResponseHandler output)
			throws CommunicationException, MalformedMessageException {
		Map content = request.getContent();
		String name = Util.getNotNullString(content, P2PConstants.PEER_NAME);
		String host = Util.getNotNullString(content, P2PConstants.PEER_HOST);
		// Goodbye replies with CONFIRM on success, the reply sayGoodbye expects.
		if (dsp.getDirectory().unregisterPeer(name, host))
			Util.outputConfirm(request.getRequestId(), output);
		else
			Util.outputFailMessage(request, "Peer " + name + " at " + host + " is not registered", output);
	}

	// -------------------------------------------------------------------------
	//                      Peer side
	// -------------------------------------------------------------------------

	/**
	 * Says hello to the directory service peer, trying
	 * {@link Constants#MAX_CONNECT_RETRY} times, each waiting up to
	 * {@link Constants#PROGRESS_MAX_WAIT_TIME} ms. The peer goes HELLO_INIT,
	 * HELLO_COMPLETE, JOINED_LOCAL, or back to STAND_ALONE when no directory
	 * service peer accepts it.
	 * 
	 * @throws CommunicationException when no directory service peer answers
	 */
	public void initPeerHello(Peer peer) throws CommunicationException, AutoMedException {
		PeerStateHandler sh = peer.getStateHandler();
		// The state becomes HELLO_INIT before any message is sent, so any failure below moves it
		// from HELLO_INIT back to STAND_ALONE.
		sh.changePeerState(PeerStateHandler.STATE_HELLO_INIT);
		Map content = new HashMap();
		content.put(P2PConstants.PEER_NAME, peer.getName());
		content.put(P2PConstants.PEER_HOST, peer.getPeerAddress());
		content.put(P2PConstants.PORT, peer.getServerPort() + "");
		content.put(P2PConstants.DOMAIN, peer.getPeerConfig().getFQDomain());
		content.put(P2PConstants.DESCRIPTION, peer.getDescription());
		AbstractMessage hello = new AbstractMessage(P2PConstants.ADVERTISE, Util.newID(), peer.getName(), "dsp",
				P2PConstants.HELLO, content);
		AbstractMessage reply = null;
		CommunicationException failure = null;
		// Makes up to MAX_CONNECT_RETRY attempts. Each failure waits PROGRESS_WAIT_TIME, including
		// after the last attempt, and an interrupt ends the retries at once.
		for (int i = 0; i < Constants.MAX_CONNECT_RETRY && reply == null; i++) {
			try {
				reply = sendToDirectory(peer, hello, Constants.PROGRESS_MAX_WAIT_TIME);
			} catch (CommunicationException ce) {
				failure = ce;
				try {
					Thread.sleep(Constants.PROGRESS_WAIT_TIME);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		try {
			// With no reply, the last send failure is kept as the cause. It is null when no
			// attempt ran.
			if (reply == null)
				throw new CommunicationException("No directory service peer answered the hello of peer "
						+ peer.getName() + " at " + directoryAddress(peer), failure);
			// A reply that is not a TELL counts as a refusal and ends in STAND_ALONE as well.
			MessageHandler.validateReply(reply, P2PConstants.TELL);
		} catch (AutoMedException ame) {
			sh.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
			peer.setJoinedNetwork(false);
			// A CommunicationException passes through unchanged; any other failure is wrapped, so
			// callers only ever see CommunicationException.
			throw ame instanceof CommunicationException ? (CommunicationException) ame
					: new CommunicationException("Directory service peer refused peer " + peer.getName(), ame);
		}
		// Both states are set in this order, so a joined peer always passes through HELLO_COMPLETE
		// first.
		sh.changePeerState(PeerStateHandler.STATE_HELLO_COMPLETE);
		sh.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL);
		peer.setJoinedNetwork(true);
		if (Debugger.atSectionDebugLevel(3, 1))
			Logger.debug("HEP", "initPeerHello()", "peer " + peer.getName() + " joined domain "
					+ reply.getContent().get(P2PConstants.DOMAIN) + " as " + reply.getContent().get(P2PConstants.YOUR_ADDRESS));
	}

	/**
	 * The task that keeps a peer alive at the directory service peer; a peer the
	 * directory no longer knows says hello again.
	 */
	public Threadable newKeepAlive(final Peer peer) {
		// The handler takes the joined flag once, when the task is made, not on each run.
		final KeepAliveMessageHandler handler = new KeepAliveMessageHandler(peer, peer.isJoinedNetwork());
		return new Threadable() {
			public void runAction() throws AutoMedException {
				// A timeout of 0 keeps the configured wait.
				AbstractMessage reply = sendToDirectory(peer, handler.getRequestMessage(), 0);
				// The reply goes to the handler before it is checked, so the handler sees fail
				// replies too.
				handler.handleRequest(reply.getBytes(), (ResponseHandler) null);
				try {
					MessageHandler.validateReply(reply, P2PConstants.TELL);
				} catch (UnsuccessfulReplyException ure) {
					// A fail reply leads to a full hello with its retries. Any other exception
					// leaves runAction.
					initPeerHello(peer);
				}
			}

			public void handleAction() {
				Logger.error("Keep alive of peer " + peer.getName() + " failed");
			}

			public boolean getReadyState() {
				// The task only runs while the peer is running.
				return peer.isRunning();
			}
		};
	}

	/**
	 * Tells the directory service peer that the peer leaves the domain.
	 */
	public void sayGoodbye(Peer peer) throws AutoMedException {
		Map content = new HashMap();
		content.put(P2PConstants.PEER_NAME, peer.getName());
		content.put(P2PConstants.PEER_HOST, peer.getPeerAddress());
		AbstractMessage bye = Util.getAdvertiseRequest(peer.getName(), "dsp", P2PConstants.UNREGISTER_PEER, content);
		// Expects CONFIRM, the reply confirmGoodbye sends when the peer was registered.
		MessageHandler.validateReply(sendToDirectory(peer, bye, 0), P2PConstants.CONFIRM);
	}

	private String directoryAddress(Peer peer) {
		// Used only in error text: multicast reports the group address, and other channels report
		// the domain server.
		if (_channel.equals(Constants.PROT_UDP_MULTICAST))
			return Constants.MULTICAST_ALL_DSP_ADDRESS + ":" + Constants.MULTICAST_ALL_DSP_PORT;
		return peer.getPeerConfig().getServerAddress() + ":" + peer.getPeerConfig().getServerPort();
	}

	/**
	 * Sends a message to the directory service peer over the channel and waits
	 * for the reply.
	 * 
	 * @param timeOut the wait in ms, or 0 for the configured one
	 */
	private AbstractMessage sendToDirectory(Peer peer, AbstractMessage msg, int timeOut)
			throws CommunicationException, AutoMedException {
		Properties props = AppToolKit.getCommProperties();
		// Only a positive timeout sets "time_out"; 0 leaves the configured value.
		if (timeOut > 0)
			props.setProperty("time_out", timeOut + "");
		AppToolKit.NodeConfig cfg = peer.getPeerConfig();
		// Multicast goes over udp to the group of all directory service peers. tcp and udp go to
		// the domain's server address and port.
		if (_channel.equals(Constants.PROT_UDP_MULTICAST))
			return new MessagingService(Constants.PROT_UDP, props).doSimpleAnonymousRequest(msg,
					Constants.MULTICAST_ALL_DSP_ADDRESS, Constants.MULTICAST_ALL_DSP_PORT);
		return new MessagingService(_channel, props).doSimpleAnonymousRequest(msg, cfg.getServerAddress(),
				cfg.getServerPort());
	}
}
