package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * An exception that indicates that the reply is of type "fail".
 */
public class FailReplyException extends UnsuccessfulReplyException {

  public FailReplyException() { }

  /**
   * Context names where the fail reply arose; description gives its details.
   */
  public FailReplyException(String context, String description) {

    super(context, description);
  }


  /**
   * Builds the exception from the fail reply message itself.
   */
  public FailReplyException(AbstractMessage message) {

    super(message);
  }

}
