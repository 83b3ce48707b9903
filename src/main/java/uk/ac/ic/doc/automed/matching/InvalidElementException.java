/*
 * Checked exception for an invalid element, with an optional message and cause.
 */
package uk.ac.ic.doc.automed.matching;

public class InvalidElementException extends Exception {
  public InvalidElementException(String msg) {
    super(msg);
  }
  public InvalidElementException() {}
  public InvalidElementException(String msg, Throwable cause) {super(msg,cause);}
}
