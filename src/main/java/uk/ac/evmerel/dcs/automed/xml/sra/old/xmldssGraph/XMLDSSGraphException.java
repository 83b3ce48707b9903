/*
 * Reports errors from building or using an XMLDSSGraph, such as an entry point that is not in the
 * graph.
 */
package uk.ac.evmerel.dcs.automed.xml.sra.old.xmldssGraph;

import uk.ac.evmerel.dcs.automed.xml.XMLException;

public class XMLDSSGraphException extends XMLException {

    public XMLDSSGraphException(String msg){
        super(msg);
    }
	
	public XMLDSSGraphException(String msg, Exception e) {
		super(msg);
	}
}
