package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * An exception that is thrown whenever there is a problem with a symbol or name
 * component in a domain name. Such a domain name is used to identify a resource
 * in the AutoMed P2P network. It is formed by a number of components appended
 * to each other using the period sign (".") character
 */
public class DomainNameException extends AutoMedException {
  
  /**
   * Carries only a message describing the faulty domain name component.
   */
  public DomainNameException(String msg) {
    super(msg);
  }
  
}
