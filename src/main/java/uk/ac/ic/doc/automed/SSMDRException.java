/*
 * Exception thrown by SSMDR lookups and checks, carrying only a message passed to
 * AutoMedException.
 */
package uk.ac.ic.doc.automed;

public class SSMDRException extends AutoMedException {
    public SSMDRException(String msg){
	super(msg);
    }
}
