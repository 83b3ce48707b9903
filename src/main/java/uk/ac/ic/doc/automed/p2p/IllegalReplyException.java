package uk.ac.ic.doc.automed.p2p;

/**
 * An {@link UnsuccessfulReplyException} sub-type that indicates that the reply
 * is illegal.
 */
public class IllegalReplyException extends UnsuccessfulReplyException {

  /**
   * The no-argument form supplies a fixed context and description.
   */
  public IllegalReplyException() {
    super("Illegal Reply", "reply message is not a legal message");
  }

  public IllegalReplyException(String context, String description) {
    super(context, description);
  }

}
