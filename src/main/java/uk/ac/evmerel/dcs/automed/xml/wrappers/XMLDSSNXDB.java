/*
 * Sets the wrapper's schema document to the XMLDSS that NXDBSchemaManager returns for the
 * wrapper's URI, then passes it to UIDUtility.assignSLIs.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;

public class XMLDSSNXDB {
	
	private XMLDSSNXDB() {}
	
	protected static void getXMLDSSNXDB(NXDBWrapper xw, XMLWrapperFactory xwf) throws XMLException {
		xw.setSchemaUIDDoc(NXDBSchemaManager.getXMLDSS(xw.getURI()));
		UIDUtility.assignSLIs(xw.getSchemaUIDDoc());
	}
}
