package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when an application property or the peer configuration cannot be read.
 */
public class ApplicationPropertyException extends AutoMedException {

  public ApplicationPropertyException(String msg) {
    super(msg);
  }

  /**
   * Keeps the cause, such as the IOException of reading the file.
   */
  public ApplicationPropertyException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
