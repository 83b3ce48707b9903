/*
 * Exception for XML restructuring failures, built on XMLException with a text message.
 */
package uk.ac.evmerel.dcs.automed.xml.sra.old;

import uk.ac.evmerel.dcs.automed.xml.XMLException;

public class XMLRestructuringException extends XMLException {
    
    public XMLRestructuringException(String msg){
        super(msg);
    }
	
	public XMLRestructuringException(String msg, Exception e) {
		super(msg);
	}
}
