package it.zenvetec.cs.USI.tools;

import it.zenvetec.cs.belief.MassPotential;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;

/**
 * An extension of the SchemaElementPair that includes
 * the USR struct
 */
public class USRSchemaElementPair extends SchemaElementPair {

    /**
     * The mass potential for this pair. The reference given is stored as is, null included, and
     * setUSR can replace it later.
     */
    private MassPotential usr;
    
    /**
     * Constructor for the class
     * @param schemaElement1 first schema element
     * @param schemaElement2 second schema element
     * @param usr USR struct between these two elements
     */
    public USRSchemaElementPair(SchemaElement schemaElement1, SchemaElement schemaElement2, MassPotential usr) {
        
        super(schemaElement1,schemaElement2);
        this.usr = usr;
    }

    /**
     * Returns the USR struct between the two elements
     * @return the USR struct between the two elements
     */
    public MassPotential getMassPotential() {
        // The held object itself is returned, so changes made to it are seen by this pair.
        return usr;
    }
    
    /**
     * Sets the Belief Structure between the given elements
     * @param usr the belief structure
     */
    public void setUSR(MassPotential usr) {
        this.usr = usr;
    }

}
