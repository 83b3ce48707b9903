package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectory;
import uk.ac.ic.doc.automed.p2p.protocol.HEP;
import uk.ac.ic.doc.automed.p2p.protocol.NSP;
import uk.ac.ic.doc.automed.p2p.protocol.SICP;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A class that represents an AutoMed directory service peer in the AutoMed P2P
 * network. Only a single instance exists, obtained through
 * {@link #getInstance(String, PeerStateHandler, String)}.
 */
public class DirectoryServicePeer extends Peer {

  /**
   * The single instance, created lazily by getInstance and returned on every later call.
   */
  private static DirectoryServicePeer _dsp;

  /**
   * A list of request listeners.
   */
  private List _requestListeners = new ArrayList();
  
  /**
   * A list of event listeners.
   */
  private List _eventListeners = new ArrayList();

  private P2PDirectory _directory;

  private SICP _sicp;

  /**
   * Instantiates a new directory service peer using the default repository
   * configuration file.
   * 
   * @param name         the name of the peer (and directory)
   * @param stateHandler the handler associated with execution of the peer
   * @throws StateChangedException if the directory initialisation process fails
   * @throws AutoMedException      if the directory initialisation process fails
   */
  protected DirectoryServicePeer(String name, PeerStateHandler stateHandler)
        throws StateChangedException, AutoMedException {

    // A null repCfgFile makes the directory use the default repository configuration.
    this(name, stateHandler, null);
  }

  /**
   * Instantiates a new, unique directory service peer.
   * 
   * @param name         the name of the peer (and directory)
   * @param stateHandler the handler associated with execution of the peer
   * @param repCfgFile   the relational database configuration file containing
   *                     the repository credentials or null if the default one
   *                     should be used
   * @throws StateChangedException if the directory initialisation process fails
   * @throws AutoMedException      if the directory initialisation process fails
   */
  protected DirectoryServicePeer(String name, PeerStateHandler stateHandler, String repCfgFile)
        throws StateChangedException, AutoMedException {

    super(name, stateHandler);
    init();

    // The role number is assigned here, after the superclass constructor has run.
    this.role = 4;

    // The directory must exist before the protocols start. addRequestListener and addEventListener
    // use _directory without a null check.
    _directory = P2PDirectory.getDirectoryInstance(name, repCfgFile);

    // The hello protocol reads its channel from config, so config must be set by the time this
    // runs.
    initHelloProtocol();

    initSICP();
    initNSP();
  }

  
  /**
   * Gets the unique instance of a directory service peer. The default 
   * configuration file for the relational database repository will be used if
   * a new instance has to be created.
   * 
   * @param name   the name of the peer (and directory)
   * @param stateHandler the handler associated with execution of the peer
   * @return the unique directory service peer
   * @throws StateChangedException if the directory initialisation process fails
   * @throws AutoMedException      if the directory initialisation process fails
   */
  public static DirectoryServicePeer getInstance(String name, PeerStateHandler stateHandler) 
        throws StateChangedException, AutoMedException {

    return getInstance(name, stateHandler, null);
  }
  
  /**
   * Gets the unique instance of a directory service peer.
   * 
   * @param name         the name of the peer (and directory)
   * @param stateHandler the handler associated with execution of the peer
   * @param repCfgFile   the relational database configuration file containing
   *                     the repository credentials or null if the default one
   *                     should be used
   * @return the unique directory service peer
   * @throws StateChangedException if the directory initialisation process fails
   * @throws AutoMedException      if the directory initialisation process fails
   */
  public static DirectoryServicePeer getInstance(String name, PeerStateHandler stateHandler, String repCfgFile) 
        throws StateChangedException, AutoMedException {

    // Only the first successful call creates the peer. Later calls ignore their name, stateHandler
    // and repCfgFile and return the existing instance.
    if (_dsp == null) {
      // If the constructor throws, _dsp stays null, so the next call tries to build the peer
      // again.
      _dsp = new DirectoryServicePeer(name, stateHandler, repCfgFile);
    }
  
    return _dsp;
  }

  /**
   * Loads this peer's configuration and resolves the server address it names into peerAddress.
   */
  private void init() throws AutoMedException {

    if (Debugger.atSectionDebugLevel(100, 1)) {
      Logger.debug(getClass(), "init()", "Intialising directory service peer...");
    }

    try {

      String cfgKey = AppToolKit.getConfigKey(super.getName());
      config = AppToolKit.getConfig(cfgKey);

      // peerAddress is assigned only after the configuration has loaded and the host has resolved,
      // so a failure leaves the old value in place.
      InetAddress address = InetAddress.getByName(config.getServerAddress());
      this.peerAddress = address;

    }

    catch (AutoMedException ame) {
      // The error is logged and the same exception is rethrown, so callers still see the original
      // cause.
      Logger.error("Unable to initialise peer due to unexpected exception", ame);
      throw ame;
    }

    catch (IOException ioe) {
      // Covers host lookup failures, which are IOExceptions, by wrapping them with the peer name.
      throw new AutoMedException("Failed to get local address of peer " + getName(), ioe);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void initDirectoryRepository() throws AutoMedException {

    // Guards against getDirectoryInstance having returned null. Without it, initialiseRepository
    // would throw a NullPointerException.
    if (_directory == null) {
      throw new AutoMedException("A P2PDirectory instance must first be initialised");
    }

    if (Debugger.atDebugLevel(1)) {
      Logger.debug("AutoMedPeer", "initDirectoryRepository()", "Initialising directory repository...");
    }

    _directory.initialiseRepository();
  }


  /**
   * Returns the peer-to-peer directory instance associated with this directory
   * service peer.
   * 
   * @return the P2P directory
   */
  @Override
  public P2PDirectory getDirectory() {
    return _directory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addRequestListener(RequestListener listener) {
    // Listeners are registered with the directory, not kept on this peer.
    _directory.addRequestListener(listener);
  }

  /**
   * Adds an event listener to the P2P directory.
   * 
   * @param listener the listener to add
   */
  public void addEventListener(EventListener listener) {
    _directory.addEventListener(listener);
  }


  @Override
  public void initHelloProtocol() throws CommunicationException, AutoMedException {

    // Uses the hello channel from config, so config must already be loaded.
    HEP hep = HEP.getInstance(this, config.getHelloProtocolChannel());
    hep.initDirectoryPeerHello(this);
  }


  @Override
  public void initSICP() {

    // Keeps the SICP instance for this peer in _sicp.
    _sicp = SICP.getInstance(this);
  }


  public NSP initNSP() {

    return NSP.getInstance(this);
  }

}
