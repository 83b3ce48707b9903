// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

/** An attribute; required is 1 #REQUIRED, 2 #IMPLIED (optional), 3 #FIXED, 4 with a default value. */
public class Attribute {
    public XMLName name;
    public int required;
    public String defaultValue;

    Attribute(XMLName name) {
        this.name = name;
    }
}
