package uk.ac.ic.doc.automed.qproc;

import uk.ac.ic.doc.automed.NotFoundException;

/**
 * This class extends the NotFoundException.<br>
 * <br><i>
 * This class extends the NotFoundException, moreover it also allows
 * to report an extra message besides the one originally possible throws
 * the given exception.
 * </i>
 * 
 */
public class ProviderNotFoundException extends NotFoundException {

  /**
   * Carries only a message.
   */
  public ProviderNotFoundException(String msg) {
    super(msg);
  }

  /**
   * Keeps e as the cause alongside the message.
   */
  public ProviderNotFoundException(String msg, Exception e) {
    super(msg, e);
  }  
}
