// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

/** A content particle; type is 1 element reference, 2 choice group, 3 sequence group. */
public abstract class Particle {
    public int type;
    /** Set by * and +. */
    public boolean isRepeatable;
    /** Cleared by ? and *. */
    public boolean isRequired = true;
}
