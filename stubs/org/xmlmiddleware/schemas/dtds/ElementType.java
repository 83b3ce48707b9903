// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

import java.util.Hashtable;

/**
 * An element type. contentType is 1 EMPTY, 2 ANY, 3 #PCDATA only, 4 mixed, 5 element content;
 * content is the content model group (null unless mixed or element content), children the element
 * types it names, attributes the declared attributes; each keyed by XMLName.
 */
public class ElementType {
    public XMLName name;
    public Hashtable attributes = new Hashtable();
    public Group content;
    public Hashtable children = new Hashtable();
    public int contentType;

    ElementType(XMLName name) {
        this.name = name;
    }
}
