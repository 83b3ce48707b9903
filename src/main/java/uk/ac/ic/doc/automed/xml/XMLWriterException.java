/*
 * Exception subtype of XMLException that carries only a message.
 */
package uk.ac.ic.doc.automed.xml;

public class XMLWriterException extends XMLException {
  public XMLWriterException(String msg) { super(msg); }
  }
