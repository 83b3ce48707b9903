package uk.ac.evmerel.dcs.automed.xml.sra.old.xmldssGraph;

/**
 * Attribute of an element of an XMLDSSGraph: its name and the element owning it. Two are equal
 * when both name and owner are.
 */
public class XMLDSSGraphAttribute {

    private String name;
    private XMLDSSGraphElement owner;

    XMLDSSGraphAttribute(String name, XMLDSSGraphElement owner){
	this.name = name;
	this.owner = owner;
    }

    public String getName(){
	return this.name;
    }

    public boolean equals(Object o){
	if (!(o instanceof XMLDSSGraphAttribute))
	    return false;
	XMLDSSGraphAttribute a = (XMLDSSGraphAttribute) o;
	// The owner is compared by identity, which is why hashCode uses identityHashCode.
	return this.name.equals(a.name) && this.owner == a.owner;
    }

    public int hashCode(){
	return this.name.hashCode() * 31 + System.identityHashCode(this.owner);
    }
}
