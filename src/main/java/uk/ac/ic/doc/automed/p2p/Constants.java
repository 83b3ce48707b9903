package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AppConstants;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A repository of constants for the AutoMed P2P application. Extends the
 * {@link AppConstants} class in order to get access to its constants.
 */
public class Constants extends AppConstants {

  // ---------------------------------------------------------------------------------
  // Protocol and client dependent network parameters
  // ---------------------------------------------------------------------------------
  /**
   * Key to "keep-alive" flag option in configuration files
   */
  public static final String OPT_KEEP_ALIVE = "keep_alive";
  /**
   * These string values are the option names read from configuration files or sent in messages.
   * Changing a value breaks existing files and peers that still use the old name.
   */
  public static final String OPT_UNREGISTER = "unregister_client";
  public static final String OPT_UPDATE_DATA = "update_data";
  /**
   * Key to "logging" option used in client configuration files.
   */
  public static final String OPT_LOGGING = "logging";

  /**
   * Key to "hello" flag option in configuration files
   */
  public static final String OPT_HELLO = "hello";


  /**
   * Protocol value for TCP protocol.
   */
  public static final String PROT_TCP = "tcp";

  /**
   * Protocol value for UDP protocol.
   */
  public static final String PROT_UDP = "udp";

  /**
   * The protocol details for setting up a UDP multicast channel.
   */
  public static final String PROT_UDP_MULTICAST = "udp_multicast";

  /**
   * A protocol value indicating that the client interfaces with the peer using
   * a dedicated (i.e. non-shared) socket.
   */
  public static final String CLIENT_DEDICATED = "dedicated";


  /**
   * A protocol value indicating that the client interfaces with the peer using
   * a switched (i.e. shared) socket.
   */
  public static final String CLIENT_SWITCHED = "switched";


  /**
   * The network status value for a peer that is reachable.
   */
  public static final int KA_STATUS_ON = 1;


  /**
   * The network status value for a peer that is not reachable.
   */
  public static final int KA_STATUS_OFF = -1;


  /**
   * The margin subtracted from {@link #PACKET_SIZE} to give the
   * {@link #SIZE_THRESHOLD} of a message.
   */
  public static final int MAX_SIZE_DIFFERENCE = 1000;

  /**
   * The buffer size for socket input and output streams.
   */
  public static final int RCV_BUFFER_SIZE = 65536; // = 0x10000 = 2^16

  /**
   * The maximum datagram packet size.
   */
  public static final int PACKET_SIZE = 32768;

  /**
   * A threshold value that sets a limit to the size of a message before it is
   * split into packets for a UDP broadcast.
   */
  public static final int SIZE_THRESHOLD = PACKET_SIZE - MAX_SIZE_DIFFERENCE;

  /**
   * The timeout in milliseconds for the contact socket. This value sets how
   * long the client will wait for a connection or a response.
   */
  public static final int CLIENT_SOCK_TIME_OUT = 10000;

  /**
   * The waiting time in milliseconds before the next send.
   */
  public static final int WAIT_NEXT_SEND = 200;

  /**
   * The waiting time in milliseconds before the next receive.
   */
  public static final int WAIT_NEXT_RECEIVE = 50;


  /**
   * The multicast address for general broadcast trying to discover all AutoMed
   * P2P directory service peers on the network.
   */
  public static final String MULTICAST_ALL_DSP_ADDRESS = "226.4.5.6";

  /**
   * The multicast port for general broadcast trying to discover all AutoMed P2P
   * directory service peers on the network.
   */
  public static final int MULTICAST_ALL_DSP_PORT = 56956;

  /**
   * The hostname used in a multicast request.
   */
  public static final String MULTICAST_HOSTNAME = "localhost";

  /**
   * The standard 32-bit loopback address.
   */
  public static final String LOOPBACK_ADDRESS = "127.0.0.1";

  /**
   * Denotes a unicast transmission channel over a network.
   */
  public static final int CHANNEL_UNICAST = 1;

  /**
   * Denotes a multicast transmission channel over a network.
   */
  public static final int CHANNEL_MULTICAST = 2;


  // ---------------------------------------------------------------------------------
  /**
   * The abbreviated status that indicates the peer is currently active. The
   * default value for this constant is "ac" for "active".
   */
  public static final String PEER_STATUS_ACTIVE = getProperty("psActive", "ac");

  /**
   * The abbreviated status that indicates the peer is currently inactive. The
   * default value for this constant is "ia" for "inactive".
   */
  public static final String PEER_STATUS_INACTIVE = getProperty("psInactive", "ia");

  /**
   * A byte array used to flag successful search results for a network handler
   * on the local or remote peers.
   */
  public static final byte[] FOUND_NWK_HANDLER_FLAG = new byte[1];


  /**
   * A boolean value indicating if only one single network handler per event
   * should be used.
   */
  public static final boolean SINGLE_HANDLER_PER_EVENT = true;


  /**
   * The abbreviated status that indicates the peer's address should be
   * flushed. The default value for this constant is "gc".
   */
  public static final String PEER_STATUS_FLUSH = getProperty("psFlush", "gc");

  /**
   * The expected waiting time in milliseconds for an incremental change of
   * status to be monitored in one step.
   */
  public static final int PROGRESS_WAIT_TIME = 100;

  /**
   * The maximum time in milliseconds that the system should wait for an event
   * to progress to its next stage or be confirmed as a failure.
   */
  public static final int PROGRESS_MAX_WAIT_TIME = 2000; // 2 seconds


  /**
   * The maximum number of connection retries.
   */
  public static final int MAX_CONNECT_RETRY = 3;


  // ---------------------------------------------------------------------------------

  // ---------------------------------------------------------------------------------
  // PRIVATE AND SUPPORT INTERFACE
  // ---------------------------------------------------------------------------------
  private static String getProperty(String prop, String defaultVal) {
    // Called from the static field initialisers above, so a lookup failure must not escape.
    // Otherwise the Constants class itself would fail to load.
    try {
      return AppToolKit.getProperty(prop, defaultVal);
    }
    catch (AutoMedException ame) {
      // The failure is logged, and the property falls back to its default rather than stopping
      // start-up; for example, PEER_STATUS_ACTIVE becomes "ac".
      Logger.error("Failed to get value for property " + prop + " using default value", ame);
      return defaultVal;
    }
  }
  // ---------------------------------------------------------------------------------


  // ---------------------------------------------------------------------------------
  // EVENT TYPES
  // ---------------------------------------------------------------------------------
  public static class KQUERYEVENT {

    /**
     * Refers to a new query.
     */
    public static final int NEW_QUERY = 1;

    /**
     * An event for a received query result.
     */
    public static final int RECEIVED_QUERY_RESULT = 2;


    /**
     * An event to indicate that the query and answer log has been changed.
     */
    public static final int LOG_CHANGED = 5;

    /**
     * An event to indicate that a search has completed.
     */
    public static final int SEARCH_COMPLETE = 6;


    /**
     * An event to indicate that integration of a set of data has been completed.
     */
    public static final int INTEGRATION_COMPLETE = 7;

    /**
     * An event to indicate that query evaluation has failed.
     */
    public static final int QUERY_EVAL_FAILED = 14;


    /**
     * An event to indicate that the integration process has failed.
     */
    public static final int INTEGRATION_FAILED = 11;


    /**
     * An event to indicate that query evaluation has been completed.
     */
    public static final int QUERY_EVAL_COMPLETE = 15;

  }

}
