// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

import java.util.Vector;

/** A choice or sequence group; members are its particles in the order declared. */
public class Group extends Particle {
    public Vector members = new Vector();

    Group() {
        type = 3;
    }
}
