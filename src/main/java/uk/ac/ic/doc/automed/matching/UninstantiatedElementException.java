/*
 * Matching exception for an uninstantiated element, built with or without a message.
 */
package uk.ac.ic.doc.automed.matching;

public class UninstantiatedElementException extends MatchException {
  public UninstantiatedElementException(String msg) {
    super(msg);
  }
  
  public UninstantiatedElementException() {
  }
}
