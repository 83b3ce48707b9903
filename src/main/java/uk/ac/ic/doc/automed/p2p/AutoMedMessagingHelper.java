package uk.ac.ic.doc.automed.p2p;

import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.ServerFactory;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * The messaging service of a peer, with the socket properties of the
 * application configuration.
 */
public class AutoMedMessagingHelper extends MessagingService {

  private Properties _props;

  public AutoMedMessagingHelper(String protocol, Properties props) {
    super(protocol, props);
    // Kept so the per-call services of doSimpleAnonymousRequest use the same socket properties.
    _props = props;
  }

  /**
   * Creates, without starting it, a server thread for the protocol on the port,
   * with the application's socket properties.
   *
   * @param daemon whether the thread is a daemon thread
   * @throws PortInUseException when the port is taken
   */
  public static TimedThread createDaemon(String id, String protocol, int port,
        RequestListener requestHandler, boolean daemon) throws CommunicationException, AutoMedException {
    // Uses the application's socket properties, so no helper instance is needed.
    AbstractServer server = ServerFactory.getServerInstance(requestHandler, port, protocol,
          AppToolKit.getCommProperties());
    // For protocol "tcp" and id "registry" the thread is named "TCPServer [registry]".
    return new TimedThread(protocol.toUpperCase() + "Server [" + id + "]", 0L, server, daemon);
  }

  /**
   * Sends a request over the given protocol and waits for the reply.
   */
  public AbstractMessage doSimpleAnonymousRequest(AbstractMessage requestMessage, String protocol,
        String remoteAddress, int remotePort) throws CommunicationException, AutoMedException {
    // A new service per call lets the protocol differ from this helper's own.
    return new MessagingService(protocol, _props).doSimpleAnonymousRequest(requestMessage, remoteAddress, remotePort);
  }
}
