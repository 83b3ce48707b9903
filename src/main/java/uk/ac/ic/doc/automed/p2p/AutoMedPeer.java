package uk.ac.ic.doc.automed.p2p;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.PortInUseException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * A peer of the P2P network as the protocols see it: its name, its request
 * server and the request listeners the protocols register with it, the ports
 * of the peers it knows, and the registry of the peers running in this JVM.
 * 
 * <p>
 * Each host runs one port registry on {@link AppToolKit#getRegistryPort()}:
 * peers tell it the port of their request server, and other peers ask it for
 * that port by peer name. The first peer started on a host hosts it.
 */
public abstract class AutoMedPeer {

  /**
   * The peers running in this JVM, by name, in the order they started.
   */
  private static Map _peers = new LinkedHashMap();

  /**
   * Peer name to port, kept by the registry this JVM hosts.
   */
  private static Map _registeredPorts = new HashMap();

  private static TimedThread _registry;

  private String _name;

  /**
   * Port of each peer this peer has talked to.
   */
  private Map _knownPeers = new HashMap();

  /**
   * The listeners of requests to this peer, in the order they were added.
   */
  private List _requestListeners = new ArrayList();

  private AutoMedMessagingHelper _messagingHelper;

  private MessageHandler _messageHandler = new MessageHandler();

  private boolean _joinedNetwork;

  protected AutoMedPeer(String name) {
    _name = name;
  }

  /**
   * @return the peer running in this JVM (the first one that is not a
   *         directory service peer, else the directory service peer), or null
   */
  public static synchronized AutoMedPeer getAutoMedPeer() {
    // Ends holding the last directory service peer seen, used only when every peer is one.
    AutoMedPeer found = null;
    for (Iterator it = _peers.values().iterator(); it.hasNext();) {
      AutoMedPeer p = (AutoMedPeer) it.next();
      if (!(p instanceof DirectoryServicePeer)) return p;
      found = p;
    }
    return found;
  }

  /**
   * @return the peer of this name running in this JVM, or null
   */
  public static synchronized AutoMedPeer getAutoMedPeer(String peerName) {
    return (AutoMedPeer) _peers.get(peerName);
  }

  protected static synchronized void registerPeer(AutoMedPeer peer) {
    // A peer with the same name replaces the earlier one but keeps its place in start order.
    _peers.put(peer.getName(), peer);
  }

  protected static synchronized void unregisterPeer(AutoMedPeer peer) {
    _peers.remove(peer.getName());
  }

  public String getName() {
    return _name;
  }

  /**
   * @return the host address of this peer
   */
  public abstract String getPeerAddress();

  public abstract AppToolKit.NodeConfig getPeerConfig();

  public MessageHandler getMessageHandler() {
    return _messageHandler;
  }

  public AutoMedMessagingHelper getMessagingHelper() {
    return _messagingHelper;
  }

  protected void setMessagingHelper(AutoMedMessagingHelper helper) {
    _messagingHelper = helper;
  }

  /**
   * Adds a listener of the requests that reach this peer.
   */
  public void addRequestListener(RequestListener listener) {
    synchronized (_requestListeners) {
      _requestListeners.add(listener);
    }
  }

  /**
   * Hands a request to the listeners in the order they were added, until one
   * handles it.
   * 
   * @return {@link Constants#FOUND_NWK_HANDLER_FLAG} when a listener handled it,
   *         null otherwise
   */
  protected byte[] dispatchRequest(byte[] request, ResponseHandler output) throws CommunicationException {
    List listeners;
    synchronized (_requestListeners) {
      // Listeners run on a copy, outside the lock, so they can be added while a request is
      // handled.
      listeners = new ArrayList(_requestListeners);
    }
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      byte[] res = ((RequestListener) it.next()).handleRequest(request, output);
      // Compared by identity: a listener claims a request only by returning that very array. When
      // SINGLE_HANDLER_PER_EVENT is false, every listener sees the request and the result is null.
      if (res == Constants.FOUND_NWK_HANDLER_FLAG && Constants.SINGLE_HANDLER_PER_EVENT)
        return res;
    }
    return null;
  }

  /**
   * The listener of this peer's request server: a request no listener handles
   * gets an "error" reply.
   */
  protected RequestListener newRequestServerListener() {
    return new AbstractRequestListener() {
      public byte[] handleRequest(byte[] request, ResponseHandler output) throws CommunicationException {
        byte[] res = dispatchRequest(request, output);
        // Null means no listener claimed the request.
        if (res == null) {
          try {
            AbstractMessage msg = Util.getMessageFromBytes(request);
            Util.outputErrorMessage(msg, "No handler for " + msg.getPerformative() + " "
                  + msg.getContext() + " at peer " + getName(), output);
          } catch (MalformedMessageException mme) {
            // A request that cannot be parsed cannot be answered, so it becomes an exception.
            throw new CommunicationException("Invalid request to peer " + getName(), mme);
          }
        }
        return res;
      }
    };
  }

  public synchronized int getKnownPeerPort(PeerProcessDescription ppd) {
    Integer port = (Integer) _knownPeers.get(ppd);
    // -1 for a peer not talked to yet.
    return port == null ? -1 : port.intValue();
  }

  public synchronized void addKnownPeer(PeerProcessDescription ppd, int port) {
    _knownPeers.put(ppd, Integer.valueOf(port));
  }

  /**
   * The port of a peer's request server, from the cache or else from the port
   * registry of the peer's host.
   * 
   * @return the port, or a value &lt;= 0 when it is not known
   */
  public int getPeerPort(PeerProcessDescription ppd, boolean useCache) throws CommunicationException, AutoMedException {
    // setMessagingHelper must have been called first.
    return _messagingHelper.getPeerPort(this, ppd, useCache);
  }

  public boolean isJoinedNetwork() {
    return _joinedNetwork;
  }

  public void setJoinedNetwork(boolean joined) {
    _joinedNetwork = joined;
  }

  /**
   * Makes a local schema that stands for a schema of another peer.
   */
  public Schema wrapSchema(String schema, String requesterName, PeerDescription source)
        throws CommunicationException, AutoMedException {
    return wrapSchema(schema, schema, requesterName, source);
  }

  public abstract Schema wrapSchema(String schema, String newName, String requesterName, PeerDescription source)
        throws CommunicationException, AutoMedException;

  /**
   * Tells the port registry of this host the port of this peer's request
   * server, starting the registry in this JVM when no other process runs it.
   */
  protected void registerPort(int port) throws AutoMedException {
    // Read outside the lock, so a configuration error throws before any registry is created.
    int registryPort = AppToolKit.getRegistryPort();
    // Locked on the class so two peers in this JVM never both create a registry.
    synchronized (AutoMedPeer.class) {
      if (_registry == null) {
        try {
          _registry = AutoMedMessagingHelper.createDaemon("registry", AppToolKit.getCommProtocol(),
                registryPort, new RegistryListener(), true);
        } catch (PortInUseException piue) {
          if (Debugger.atSectionDebugLevel(3, 1))
            Logger.debug(getClass(), "registerPort()", "registry runs in another process on port " + registryPort);
        }
      }
    }
    // Always over loopback, since the registry serves only this host.
    AbstractMessage reply = _messagingHelper.doSimpleAnonymousRequest(Util.getRegisterRequest(getName(), port),
          Constants.LOOPBACK_ADDRESS, registryPort);
    // A fail, an error or no reply throws.
    MessageHandler.validateReply(reply, P2PConstants.CONFIRM);
  }

  /**
   * Removes this peer from the port registry of this host.
   */
  protected void unregisterPort() throws AutoMedException {
    AbstractMessage reply = _messagingHelper.doSimpleAnonymousRequest(Util.getUnregisterRequest(getName()),
          Constants.LOOPBACK_ADDRESS, AppToolKit.getRegistryPort());
    MessageHandler.validateReply(reply, P2PConstants.CONFIRM);
  }

  /**
   * The port registry: advertise "peer" {name, port} registers a port,
   * advertise "unregister_peer" {name} removes it, and ask "port" {name} is
   * answered by tell {port}, or fail when the peer is not registered.
   */
  private static class RegistryListener extends AbstractRequestListener {
    public byte[] handleRequest(byte[] request, ResponseHandler output) throws CommunicationException {
      try {
        AbstractMessage msg = Util.getMessageFromBytes(request);
        Map content = msg.getContent();
        String name = Util.getNotNullString(content, "name");
        String perf = msg.getPerformative(), cxt = msg.getContext();
        if (perf.equals("advertise") && cxt.equals("peer")) {
          // The map is static and shared by every registry listener, so each access locks it.
          synchronized (_registeredPorts) {
            // Ports are kept as text; registering a name again replaces its port.
            _registeredPorts.put(name, String.valueOf(content.get("port")));
          }
          Util.outputConfirm(msg.getRequestId(), output);
        } else if (perf.equals("advertise") && cxt.equals("unregister_peer")) {
          synchronized (_registeredPorts) {
            _registeredPorts.remove(name);
          }
          Util.outputConfirm(msg.getRequestId(), output);
        } else if (perf.equals("ask") && cxt.equals("port")) {
          String port;
          synchronized (_registeredPorts) {
            port = (String) _registeredPorts.get(name);
          }
          if (port == null) {
            // validateReply turns this fail into a FailReplyException for the asker.
            Util.outputFailMessage(msg, "Peer " + name + " is not registered on this host", output);
          } else {
            Map replyContent = new HashMap();
            replyContent.put("port", port);
            output.serialiseOutput(new AbstractMessage("tell", msg.getRequestId(), "registry",
                  msg.getSender(), "port", replyContent));
          }
        } else {
          // Unknown requests still get an error reply and count as handled.
          Util.outputErrorMessage(msg, "Unknown registry request " + perf + " " + cxt, output);
        }
        // Every parsed request is claimed, so no other listener sees it.
        return Constants.FOUND_NWK_HANDLER_FLAG;
      } catch (MalformedMessageException mme) {
        throw new CommunicationException("Invalid request to the port registry", mme);
      }
    }
  }
}
