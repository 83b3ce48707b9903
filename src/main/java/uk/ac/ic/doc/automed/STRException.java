/*
 * Message-only AutoMedException subtype whose constructor hands the text straight to its
 * superclass.
 */
package uk.ac.ic.doc.automed;

public class STRException extends AutoMedException {
    public STRException(String msg){
	super(msg);
    }
}
