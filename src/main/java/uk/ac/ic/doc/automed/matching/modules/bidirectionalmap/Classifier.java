/*
 * Scores one element vector against a set of clusters, returning one degree per cluster.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public interface Classifier {

    public SimilarCluster[] classify(ElementVectorRepresentation element);

}
