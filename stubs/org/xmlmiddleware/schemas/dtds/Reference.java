// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

/** A reference to an element type in a content model. */
public class Reference extends Particle {
    public ElementType elementType;

    Reference(ElementType elementType) {
        type = 1;
        this.elementType = elementType;
    }
}
