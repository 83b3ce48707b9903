package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;

/**
 * Starts the peers of the P2P network.
 */
public class P2PNetworkFactory {

  /**
   * Starts the directory service peer of the domain of the current P2P
   * configuration (see {@link AppToolKit#setConfigFile(String)}): a new, empty
   * directory over the default repository configuration, and a request server
   * on the domain's server port.
   * 
   * @param host the name of the directory service peer
   */
  public static Peer startDSP(String host) throws AutoMedException {
    DirectoryServicePeer dsp = DirectoryServicePeer.getInstance(host, new PeerStateHandler());
    // The repository is set up before start, so no request reaches the directory before its
    // repository is ready.
    dsp.initDirectoryRepository();
    dsp.start();
    return dsp;
  }
}
