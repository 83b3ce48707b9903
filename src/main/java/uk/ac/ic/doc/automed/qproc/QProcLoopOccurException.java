package uk.ac.ic.doc.automed.qproc;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;

/**
 * This class extends the QProcException.<br>
 * <br><i>
 * This class extends the QProcException, moreover it also is 
 * used by the cycling evaluation, in order to detect a loop.
 * </i>
 * 
 */
public class QProcLoopOccurException extends QProcException {

  /**
   * Carries only a message.
   */
  public QProcLoopOccurException(String msg) {
    super(msg);
  }

  /**
   * Keeps the exception e as the cause.
   */
  public QProcLoopOccurException(String msg, Exception e) {
    super(msg, e);
  }

  /**
   * Keeps the Error e as the cause.
   */
  public QProcLoopOccurException(String msg, Error e) {
    super(msg, e);
  } 
  
}
