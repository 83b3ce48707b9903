package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.communication.ServerFactory;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectory;
import uk.ac.ic.doc.automed.p2p.protocol.HEP;
import uk.ac.ic.doc.automed.p2p.protocol.NSP;
import uk.ac.ic.doc.automed.p2p.protocol.QEP;
import uk.ac.ic.doc.automed.p2p.protocol.REXEP;
import uk.ac.ic.doc.automed.p2p.protocol.SICP;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.son.SMRController;
import uk.ac.ic.doc.automed.p2p.son.SMRControllerChord;
import uk.ac.ic.doc.automed.p2p.son.SMRInitException;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * A peer of the AutoMed P2P network. Started, it runs a request server, tells
 * the port registry of its host where that server is, says hello to the
 * directory service peer of its domain and keeps itself alive there, and
 * answers the requests of the protocols (schema publishing, queries, remote
 * workflow execution).
 */
public class Peer extends AutoMedPeer {

  /** The role of a data/query peer; a directory service peer has role 4. */
  public static final int ROLE_PEER = 1;

  protected AppToolKit.NodeConfig config;

  protected InetAddress peerAddress;

  protected int role = ROLE_PEER;

  protected PeerStateHandler stateHandler;

  private String _dsrCfgFile;

  private Properties _props = new Properties();

  private TimedThread _serverThread;

  /**
   * Stays -1 until start binds the server. It then holds the port actually bound, even when port 0
   * was requested.
   */
  private int _serverPort = -1;

  private TimedThread _keepAliveThread;

  /**
   * Guards start and shutdown, so each does its work once per run. While false, dispatchRequest
   * answers nothing.
   */
  private boolean _running;

  private SICP _sicp;

  private NSP _nsp;

  private QEP _qep;

  private REXEP _rexep;

  /**
   * Creates a peer, not yet started, with the configuration of its domain.
   * 
   * @throws StateChangedException when the state handler refuses the initial state
   * @throws AutoMedException      when the configuration cannot be read
   */
  protected Peer(String name, PeerStateHandler stateHandler) throws StateChangedException, AutoMedException {
    super(name);
    this.stateHandler = stateHandler;
    // The domain configuration is picked by the key derived from the peer name. So the P2P
    // configuration file must already be set when a peer is constructed, as newPeer does first.
    config = AppToolKit.getConfig(AppToolKit.getConfigKey(name));
    try {
      // peerHost defaults to "localhost". A name that cannot be resolved fails construction.
      peerAddress = InetAddress.getByName(config.getProperty("peerHost", "localhost"));
    } catch (IOException ioe) {
      throw new AutoMedException("Failed to get local address of peer " + name, ioe);
    }
    setMessagingHelper(new AutoMedMessagingHelper(config.getCommProtocol(), AppToolKit.getCommProperties()));
  }

  /**
   * Creates a peer, and starts it when start is set.
   * 
   * @param repCfgFile the DSR configuration file of the peer's repository, or null
   * @param p2pCfgFile the P2P configuration file, or null to keep the current one
   * @param props      "p2p.description": the description the peer gives of itself
   */
  public static Peer newPeer(String name, PeerStateHandler stateHandler, String repCfgFile, String p2pCfgFile,
        boolean start, Properties props) throws AutoMedException {
    // The configuration file is set before the constructor runs, because the constructor reads the
    // configuration.
    if (p2pCfgFile != null)
      AppToolKit.setConfigFile(p2pCfgFile);
    Peer peer = new Peer(name, stateHandler);
    peer._dsrCfgFile = repCfgFile;
    // With null props the peer keeps an empty Properties, so getDescription falls back to "Peer
    // <name>".
    if (props != null)
      peer._props = props;
    if (start)
      peer.start();
    return peer;
  }

  /**
   * Creates a peer with the current P2P configuration, and starts it when start
   * is set.
   */
  public static Peer newPeerProcess(String name, PeerStateHandler stateHandler, String repCfgFile, boolean start)
        throws AutoMedException {
    return newPeer(name, stateHandler, repCfgFile, null, start, null);
  }

  /**
   * Starts the peer: its request server, its entry in the port registry, the
   * protocols, and the hello to the directory service peer. A peer the
   * directory service peer does not answer stays stand-alone.
   */
  public synchronized void start() throws AutoMedException {
    // Starting a running peer again does nothing.
    if (_running)
      return;
    // Every start begins stand-alone. A failed hello leaves the peer in that state.
    stateHandler.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
    // The directory service peer listens on the domain's server port, where peers find it. Other
    // peers use "peerPort", whose default 0 lets the server bind any free port.
    int port = (this instanceof DirectoryServicePeer) ? config.getServerPort() : config.getIntProperty("peerPort", "0");
    AbstractServer server = ServerFactory.getServerInstance(newRequestServerListener(), port,
          config.getCommProtocol(), AppToolKit.getCommProperties());
    // Read back from the server, since the requested port may have been 0.
    _serverPort = server.getServerPort();
    _serverThread = new TimedThread(config.getCommProtocol().toUpperCase() + "Server [" + getName() + "]", 0L, server, true);
    registerPort(_serverPort);
    // Until this line dispatchRequest answers nothing, even though the server thread may already
    // receive requests.
    _running = true;
    registerPeer(this);
    if (Debugger.atSectionDebugLevel(3, 1))
      Logger.debug(getClass(), "start()", "peer " + getName() + " listens on port " + _serverPort);
    // A directory service peer runs no protocols and sends no hello.
    if (this instanceof DirectoryServicePeer)
      return;
    AppContext.getInstance(this);
    initSICP();
    _nsp = NSP.getInstance(this);
    _qep = QEP.getQEPInstance(this);
    _rexep = REXEP.getInstance(this);
    try {
      // A hello failure is logged, not thrown, and the peer goes on serving requests stand-alone.
      initHelloProtocol();
    } catch (CommunicationException ce) {
      Logger.error("Peer " + getName() + " stays stand-alone: " + ce.getMessage(), ce);
    }
  }

  /**
   * The requests to a directory service peer go to its directory, which hands
   * them to the listeners the protocols registered with it. A peer that has
   * shut down handles none.
   */
  protected byte[] dispatchRequest(byte[] request, ResponseHandler output) throws CommunicationException {
    // After shutdown, requests get null, the same answer as an unhandled request.
    if (!_running)
      return null;
    if (getDirectory() != null)
      return getDirectory().handleRequest(request, output);
    return super.dispatchRequest(request, output);
  }

  /**
   * Stops the peer: it says goodbye to the directory service peer, leaves the
   * port registry and stops answering requests.
   */
  public synchronized void shutdown() {
    if (!_running)
      return;
    // Cleared first, so requests arriving during the teardown are refused and a second shutdown
    // returns at once.
    _running = false;
    // The keep-alive thread is interrupted before the goodbye is sent.
    if (_keepAliveThread != null)
      _keepAliveThread.interrupt();
    try {
      // A goodbye is sent only if the peer had joined. A failure is logged and the shutdown goes
      // on.
      if (isJoinedNetwork())
        HEP.getInstance(this, config.getHelloProtocolChannel()).sayGoodbye(this);
    } catch (AutoMedException ame) {
      Logger.error("Peer " + getName() + " failed to leave the directory", ame);
    }
    // Marked as not joined even when the goodbye failed.
    setJoinedNetwork(false);
    try {
      unregisterPort();
    } catch (AutoMedException ame) {
      Logger.error("Peer " + getName() + " failed to leave the port registry", ame);
    }
    if (_serverThread != null)
      _serverThread.interrupt();
    unregisterPeer(this);
    try {
      // The state goes to stand-alone, then to init. If the handler refuses the first change, the
      // second is skipped, and the error is only logged.
      stateHandler.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
      stateHandler.changePeerState(PeerStateHandler.STATE_INIT);
    } catch (StateChangedException sce) {
      Logger.error(sce);
    }
  }

  public boolean isRunning() {
    return _running;
  }

  /**
   * @return the port of this peer's request server, or -1 before it starts
   */
  public int getServerPort() {
    return _serverPort;
  }

  public String getPeerAddress() {
    return peerAddress.getHostAddress();
  }

  public AppToolKit.NodeConfig getPeerConfig() {
    return config;
  }

  public PeerStateHandler getStateHandler() {
    return stateHandler;
  }

  /**
   * @return the description this peer gives of itself
   */
  public String getDescription() {
    // Example: a peer named "p1" without this property describes itself as "Peer p1".
    return _props.getProperty("p2p.description", "Peer " + getName());
  }

  public String getDSRConfigFileName() {
    return _dsrCfgFile;
  }

  /**
   * @return the DHT of this JVM, or null when none has been started
   */
  public AutoMedDHTImpl getDHTProtocol() {
    return AutoMedDHTImpl.getInstance();
  }

  /**
   * @return the schema-metadata repository over the DHT of this JVM, or null
   *         when there is no DHT or the repository cannot start
   */
  public SMRController getSMRProtocol() {
    AutoMedDHTImpl dht = getDHTProtocol();
    if (dht == null)
      return null;
    try {
      return SMRControllerChord.getInstance(this, dht, _props);
    } catch (SMRInitException sie) {
      // Callers get null instead of an exception and must check for it.
      Logger.error("Peer " + getName() + " has no schema-metadata repository", sie);
      return null;
    }
  }

  public SICP getSICP() {
    return _sicp;
  }

  public NSP getNSP() {
    return _nsp;
  }

  public QEP getQEP() {
    return _qep;
  }

  public REXEP getREXEP() {
    return _rexep;
  }

  /**
   * A peer has no directory; the directory service peer has one.
   */
  public P2PDirectory getDirectory() {
    return null;
  }

  /**
   * A peer keeps no directory repository.
   */
  public void initDirectoryRepository() throws AutoMedException {
    throw new AutoMedException("Peer " + getName() + " keeps no directory repository");
  }

  /**
   * Says hello to the directory service peer over the configured channel, then
   * keeps this peer alive there.
   */
  public void initHelloProtocol() throws CommunicationException, AutoMedException {
    HEP.getInstance(this, config.getHelloProtocolChannel()).initPeerHello(this);
    // With the default "30" the interval is 500 * 30 = 15000.
    int interval = 500 * config.getIntProperty("keepAliveTime", "30");
    // Reached only when the hello succeeds. A peer left stand-alone has no keep-alive thread.
    _keepAliveThread = new TimedThread("KeepAlive [" + getName() + "]", interval,
          HEP.getInstance(this, config.getHelloProtocolChannel()).newKeepAlive(this), true);
  }

  public void initSICP() {
    _sicp = SICP.getInstance(this);
  }

  public Schema wrapSchema(String schema, String newName, String requesterName, PeerDescription source)
        throws CommunicationException, AutoMedException {
    throw new NotImplementedException("Wrapping schema " + schema + " of peer "
          + (source != null ? source.getName() : null) + " needs the P2P wrapper");
  }
}
