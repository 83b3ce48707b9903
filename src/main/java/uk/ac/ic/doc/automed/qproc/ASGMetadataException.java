package uk.ac.ic.doc.automed.qproc;

import uk.ac.ic.doc.automed.NotFoundException;

/**
 * This class extends the uk.ac.ic.doc.automed.NotFoundException.<br>
 * <br><i>
 * This class extends the uk.ac.ic.doc.automed.NotFoundException,
 * moreover it also allows to report an extra message besides 
 * the one originally possible throw the given exception.
 * </i>
 * 
 */
public class ASGMetadataException extends NotFoundException {

  /**
   * Carries only a message.
   */
  public ASGMetadataException(String msg) {
    super(msg);
  }

  /**
   * Keeps e as the cause alongside the message.
   */
  public ASGMetadataException(String msg, Exception e) {
    super(msg, e);
  }  
}
