/*
 * Checked exception for matching failures, with an optional message and cause.
 */
package uk.ac.ic.doc.automed.matching;

public class MatchException extends Exception {
  public MatchException(String msg) {
    super(msg);
  }
  public MatchException() {}
  public MatchException(String msg, Throwable cause) {
       super(msg,cause);
  }
}
