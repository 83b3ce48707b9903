package uk.ac.evmerel.dcs.automed.xml;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A problem met while extracting, wrapping or restructuring XML data sources.
 */
public class XMLException extends AutoMedException {

	public XMLException(String msg) {
		super(msg);
	}

	/**
	 * For failures caused by another exception, which is passed on with the message.
	 */
	public XMLException(String msg, Exception e) {
		super(msg, e);
	}
}
