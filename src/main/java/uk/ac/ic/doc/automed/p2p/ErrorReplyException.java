package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * An {@link UnsuccessfulReplyException} sub-type that indicates that the reply
 * received was of type "error".
 */
public class ErrorReplyException extends UnsuccessfulReplyException {

  public ErrorReplyException() { }

  /**
   * Context names where the error reply arose; description gives its details.
   */
  public ErrorReplyException(String context, String description) {

    super(context, description);
  }


  /**
   * Builds the exception from the error reply message itself.
   */
  public ErrorReplyException(AbstractMessage message) {

    super(message);
  }

}
