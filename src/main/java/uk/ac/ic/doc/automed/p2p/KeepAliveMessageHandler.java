package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A class that is responsible for requesting a "keep alive" task and handling
 * the response to this request.
 */
public class KeepAliveMessageHandler extends AbstractRequestListener {

  private AutoMedPeer _peer;
  /**
   * Written by the response-handling thread and read by others, so it is accessed only through the
   * synchronized methods.
   */
  private boolean _remoteStatus = false;


  /**
   * Instantiates a new request listener for carrying out keep alive tasks.
   * 
   * @param peer       the peer issuing the keep alive command
   * @param initstatus the initial remote status
   */
  public KeepAliveMessageHandler(AutoMedPeer peer, boolean initstatus) {

    _peer = peer;
    _remoteStatus = initstatus;
  }

  /**
   * Creates and returns the keep alive message that is to be transmitted
   * with this listener to the remote peer.
   * 
   * @return the P2P message detailing the address of the peer operating the
   *         handler
   * @throws MalformedMessageException if the message cannot be built
   */
  @Override
  public AbstractMessage getRequestMessage() throws MalformedMessageException {

    String srcAddress = _peer.getPeerAddress();
    // "any" leaves the message addressed to no particular peer.
    String receiver = "any";


    // Create message header and keep alive content
    Map content = new HashMap();
    content.put("peer_name", _peer.getName());
    content.put("peer_host", srcAddress);

    // A fresh ID is used on every call, so each keep-alive request is distinct.
    String newID = Util.newID();

    // The option key is the same value that getType returns, which ties this listener to
    // keep-alive traffic.
    return new AbstractMessage("advertise", newID, srcAddress, 
          receiver, Constants.OPT_KEEP_ALIVE, content);
  }


  @Override
  public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler)
        throws CommunicationException {

    try {
      // A null or empty response leaves the remote status unchanged, and no reply is sent.
      if (dataReceived != null && dataReceived.length > 0) {

        AbstractMessage rMsg = Util.getMessageFromBytes(dataReceived);

        Map rContent = rMsg.getContent();

        // Any parsable response with content counts as a sign of life; the content is not
        // inspected further.
        if (rContent != null) {
          if (Debugger.atSectionDebugLevel(3, 1)) {
            Logger.debug(getClass(), "handleUDPRequest()", "Received keep-alive response from peer");
          }
          setRemoteStatus(true);
        }
        else {
          if (Debugger.atSectionDebugLevel(3, 1)) {
            Logger.debug(getClass(), "handleUDPRequest()", "Keep alive response is invalid --> set status to false");
          }
          // A response that parses but has no content marks the remote peer as unreachable.
          setRemoteStatus(false);
        }
      }

      // A keep-alive response never needs a reply, so null is always returned.
      return null;
    }

    catch (MalformedMessageException mme) {
      // The status is left unchanged when the bytes cannot be parsed into a message.
      throw new CommunicationException("Invalid response received from server", mme);
    }
  }


  private synchronized void setRemoteStatus(boolean status) {

    _remoteStatus = status;
    // Wakes any thread waiting on this handler's monitor for the outcome of the keep-alive.
    notifyAll();
  }


  /**
   * Synchronized so readers see the latest value written by setRemoteStatus.
   */
  public synchronized boolean getRemoteStatus() {

    return _remoteStatus;
  }


  @Override
  public String getType() {

    return Constants.OPT_KEEP_ALIVE;
  }
}
