/*
 * Checked exception thrown by the matching utilities when a required array, string or degree table
 * is null or empty.
 */
package uk.ac.ic.doc.automed.matching;

public class UninstantiatedException extends Exception{
    public UninstantiatedException(String msg){
        super(msg);
    }

    public UninstantiatedException(){
    }

    public UninstantiatedException(String msg,Throwable cause){
        super(msg,cause);
    }
}
