// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. DTDParser fills it from Xerces' DTD scanner.
package org.xmlmiddleware.schemas.dtds;

/** The name of an element type or attribute, with its prefix if any. */
public class XMLName {
    private final String qualifiedName;

    XMLName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public String getLocalName() {
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }

    public boolean equals(Object o) {
        return o instanceof XMLName && ((XMLName) o).qualifiedName.equals(qualifiedName);
    }

    public int hashCode() {
        return qualifiedName.hashCode();
    }

    public String toString() {
        return qualifiedName;
    }
}
