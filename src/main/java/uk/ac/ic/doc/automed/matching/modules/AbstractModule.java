/*
 * Base for matching modules. It defines the ordered list of semantic relationship names and a
 * shared belief frame over them, and it holds the uncertain pairs that callers set. It also builds
 * a table of bidirectional similarity degrees from a forward and a backward degree table.
 * setBidirectionalDegrees must run before the accessors that read that table, because they use it
 * without a null check; only saveDegrees checks for null.
 */
package uk.ac.ic.doc.automed.matching.modules;

import it.zenvetec.cs.belief.Frame;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.BidirectionalDegree;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.relationships.Compatibility;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Incompatibility;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

/**
 * Superclass of all the modules
 */
public abstract class AbstractModule {

    /**
     * Order matters: SchemaElementPairRelationship.indeces maps its relationship list onto these
     * positions, with Incompatibility at 0.
     */
    public static final String[] semanticMappingNames = {
        Incompatibility.INSTANCE.getName(), Equivalence.INSTANCE.getName(), Subset.INSTANCE.getName(),
        Superset.INSTANCE.getName(), Overlapness.INSTANCE.getName(), Disjointness.INSTANCE.getName(), Compatibility.INSTANCE.getName()};

    /**
     * Built once from the names above and shared by every module instance.
     */
    public static final Frame frame = new Frame(semanticMappingNames);
    
    UncertainSchemaElementPair[] usrs = null;

    public void setUSRs(UncertainSchemaElementPair[] usrs) {
        // Stores the caller's array itself, so later changes the caller makes to it show through
        // getUSRs.
        this.usrs = usrs;
    }

    public UncertainSchemaElementPair[] getUSRs() {
        return usrs;
    }

    /**
     * Stores bidirectionalDegrees between pair of names
     * The key is a SchemaElementPair, and the value is a SimilarSchemaElementPair
     */
    protected Hashtable bidirectionalDegrees = null;

    /**
     * Sets bidirectionalDegrees between pair of names
     */
    public void setBidirectionalDegrees(Hashtable forward, Hashtable backward) {
        bidirectionalDegrees = getBidirectionalDegrees(forward, backward);
    }

    public static Hashtable getBidirectionalDegrees(Hashtable forward, Hashtable backward) {
        Hashtable bidirectional = new Hashtable();
        // If either table is missing, the result is an empty table rather than an error.
        if (forward == null || backward == null)
            return bidirectional;
        Enumeration e = forward.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            // Only keys found in both tables are kept; a key found only in forward is reported on
            // standard output and skipped. Keys must be SchemaElementPair and values Double; for
            // example, forward 0.7 and backward 0.4 for pair p store p with
            // BidirectionalDegree(0.7, 0.4).
            if (!backward.containsKey(key)) {
                System.out.println("ERROR backward doesn't contain key:" + key);
                continue;
            }
            Double forwardDegree = (Double) forward.get(key);
            Double backwardDegree = (Double) backward.get(key);
            bidirectional.put(key,
                              new SimilarSchemaElementPair( (SchemaElementPair) key,
                new BidirectionalDegree(forwardDegree.doubleValue(), backwardDegree.doubleValue())));
        }

        // Check if backward contains more keys than forward map
        e = backward.keys();
        // This pass only reports keys found only in backward; it adds nothing to the result.
        while (e.hasMoreElements()) {
            Object key = e.nextElement();

            if (!forward.containsKey(key)) {
                System.out.println("ERROR forward doesn't contain key:" + key);
            }
        }

        return bidirectional;
    }

    /**
     * Returns an array with the bidirectionalDegrees between pairs of names
     */
    public SimilarSchemaElementPair[] getBidirectionalDegrees() {
        // The array order follows Hashtable iteration and is not sorted.
        return (SimilarSchemaElementPair[]) bidirectionalDegrees.values().toArray(new SimilarSchemaElementPair[0]) ;
    }

    /**
     * Returns the bidirectionalDegree between a given pair or null if not available
     */
    public SimilarSchemaElementPair getBidirectionalSimilarity(SchemaElementPair p) {
        return (SimilarSchemaElementPair) bidirectionalDegrees.get(p);
    }

    public void saveDegrees(String filename) throws UninstantiatedException, IOException {
        if (bidirectionalDegrees == null)
            throw new UninstantiatedException("NULL degrees to save in " + filename);
        // Writes one pair per line through writeSimilarSchemaElementPairs, in Hashtable iteration
        // order.
        SimilarSchemaElementPair.writeSimilarSchemaElementPairs(filename, (SimilarSchemaElementPair[]) bidirectionalDegrees.values().toArray(new SimilarSchemaElementPair[0]));
    }
}
