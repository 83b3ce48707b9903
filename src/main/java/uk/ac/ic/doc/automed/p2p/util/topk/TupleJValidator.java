package uk.ac.ic.doc.automed.p2p.util.topk;

import java.util.Collection;

/**
 * Base class of implementations that validate tuples
 */

public abstract class TupleJValidator {

    /**
     * Validates given tuples
     *
     * @param tuples Tuples
     * @param index Index of the last tuple from the given tuples:
     * this kind of ignorance is needed to validate joins consisting of partial nodes.
     * @return The validation results
     */
    public abstract boolean validate(Collection tuples, int index);

}
