package uk.ac.ic.doc.automed.p2p.protocol;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.ApplicationPropertyException;
import uk.ac.ic.doc.automed.p2p.DirectoryServicePeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A protocol of the P2P network, one instance per protocol class in a JVM. Its
 * directory side runs on the directory service peer and its peer side on the
 * peer; getInstance registers the request handlers of the side the given peer
 * takes.
 */
public abstract class AbstractProtocol {

	/**
	 * The map is keyed by protocol class, so each subclass has at most one instance. It is only
	 * touched inside the synchronized getInstance.
	 */
	private static Map _instances = new HashMap();

	/**
	 * The instance made or bound last.
	 */
	protected static AbstractProtocol _instance;

	protected Peer _mainPeer;

	protected DirectoryServicePeer _dsp;

	protected MessagingService _msgService;

	protected AbstractProtocol(Peer p) {
		try {
			_msgService = new MessagingService(AppToolKit.getCommProperties());
		} catch (ApplicationPropertyException ex) {
			// A failure leaves _msgService null, and getInstance tries to create it again on each
			// call until it is set.
			Logger.error("Failed to get comm properties", ex);
		}
	}

	/**
	 * Returns the instance of the protocol class, made through its (Peer)
	 * constructor on first use, and binds the peer to it: a directory service
	 * peer gets the directory handlers, any other peer the peer handlers.
	 */
	public static synchronized AbstractProtocol getInstance(Class<? extends AbstractProtocol> c, Peer p) {
		AbstractProtocol instance = (AbstractProtocol) _instances.get(c);
		if (instance == null) {
			try {
				// Subclasses need a (Peer) constructor. It may be protected, because setAccessible
				// is called.
				Constructor cons = c.getDeclaredConstructor(new Class[] {Peer.class});
				cons.setAccessible(true);
				instance = (AbstractProtocol) cons.newInstance(new Object[] {p});
			} catch (Exception e) {
				// Any reflection failure becomes an unchecked InconsistentException.
				throw new InconsistentException("Failed to create protocol " + c.getName() + ": " + e);
			}
			_instances.put(c, instance);
		}
		if (instance._msgService == null) {
			try {
				instance._msgService = new MessagingService(AppToolKit.getCommProperties());
			} catch (ApplicationPropertyException ex) {
				Logger.error("Failed to get comm properties", ex);
			}
		}
		// Handlers are registered on every call that passes a peer, not only when the instance is
		// made. A directory service peer takes only the directory side.
		if (p instanceof DirectoryServicePeer) {
			instance._dsp = (DirectoryServicePeer) p;
			instance.registerDirectoryHandlers();
		} else if (p != null) {
			instance._mainPeer = p;
			instance.registerPeerHandlers();
		}
		// _instance follows the latest call, whatever its class.
		_instance = instance;
		return instance;
	}

	/**
	 * Adds the handlers of the directory side to _dsp.
	 */
	protected abstract void registerDirectoryHandlers();

	/**
	 * Adds the handlers of the peer side to _mainPeer.
	 */
	protected abstract void registerPeerHandlers();
}
