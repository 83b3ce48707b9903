/*
 * Checked exception for integrator steps, raised for example when selectPairs finds no combination
 * meeting the constraints.
 */
package uk.ac.ic.doc.automed.matching;

public class IntegratorException extends Exception {
  public IntegratorException(String msg) {
    super(msg);
  }
  public IntegratorException() {}
  public IntegratorException(String msg, Throwable cause) {super(msg,cause);}
  public IntegratorException(Throwable cause) {super(cause);}
}
