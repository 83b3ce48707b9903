/*
 * Attaches a belief mass potential to a pair of schema elements; the second constructor takes the
 * elements out of an existing pair, and toString appends the potential's text.
 */
package uk.ac.ic.doc.automed.matching;

import it.zenvetec.cs.belief.MassPotential;

public class UncertainSchemaElementPair extends SchemaElementPair {
    private MassPotential mp = null;

    public UncertainSchemaElementPair(SchemaElement first, SchemaElement second, MassPotential mp) {
        super(first, second);
        this.mp = mp;
    }

    public UncertainSchemaElementPair(SchemaElementPair pair, MassPotential mp) {
        this(pair.getFirstElement(), pair.getSecondElement(), mp);
    }

    public String toString() {
        return super.toString() + ": " + mp;
    }

    public MassPotential getMassPotential() {
        return mp;
    }
}
