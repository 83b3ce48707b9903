package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * The exception that is thrown when a handler for a
 * particular client does not exist or cannot be found.
 * The exception extends {@link AutoMedException}.
 */
public class HandlerNotFoundException extends AutoMedException {

  /**
   * The message should identify the client whose handler was not found.
   */
  public HandlerNotFoundException(String mesg) {
    super(mesg);
  }
}
