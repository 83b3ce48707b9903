package uk.ac.ic.doc.automed.reps;

import java.util.Map;

/**
 * A repository object that can be turned into a tree of attributes, to be shipped or stored.
 * Implementors rebuild themselves with a static deserialise(Map).
 */
public interface PersistentObject {
    /**
     * Two objects with equal keys are taken to be the same persistent object.
     */
    PersistentKey getKey();
    Map getPersistentAttributes();
}
