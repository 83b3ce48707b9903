// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

import java.util.Hashtable;

/** A parsed DTD: its element types by name. */
public class DTD {
    public Hashtable elementTypes = new Hashtable();
}
