package uk.ac.ic.doc.automed.qproc;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;

/**
 * This class extends the QProcException.<br>
 * <br><i>
 * This class extends the QProcException, moreover it also is 
 * used by the cycling evaluation, in order to detect only time expiration.
 * </i>
 * 
 */
public class QProcTimeExceededException extends QProcException {

  public QProcTimeExceededException(String msg)
  {
    // Carries only a message.
    super(msg);
  }

  public QProcTimeExceededException(String msg, Exception e)
  {
    // Keeps the exception e as the cause.
    super(msg, e);
  }

  public QProcTimeExceededException(String msg, Error e)
  {
    // Keeps the Error e as the cause.
    super(msg, e);
  }
  
  
}
