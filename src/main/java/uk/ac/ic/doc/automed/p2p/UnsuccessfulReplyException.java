package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Thrown when a remote peer answers a request with a reply that is not the one
 * expected, such as an "error" or a "fail" reply.
 */
public class UnsuccessfulReplyException extends AutoMedException {

  public UnsuccessfulReplyException() {
    super();
  }

  /**
   * @param context     the context of the reply
   * @param description the details of the failure
   */
  public UnsuccessfulReplyException(String context, String description) {
    super(context + ": " + description);
  }

  /**
   * Builds the exception from the reply: its context and its "description" content.
   */
  public UnsuccessfulReplyException(AbstractMessage reply) {
    // Example: context "q" and a "fail" reply with description "x" give "q: fail reply, x". A
    // missing description reads "null".
    this(reply.getContext(), reply.getPerformative() + " reply, "
          + reply.getContent().get("description"));
  }
}
