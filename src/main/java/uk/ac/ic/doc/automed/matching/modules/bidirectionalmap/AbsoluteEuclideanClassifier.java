/*
 * Scores an element vector against each cluster by Euclidean distance, turning the distance into a
 * similarity degree scaled by a fixed maximum distance. classify pairs every cluster with the
 * degree that compare returns for it.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;

import jsom.data.DoublePattern;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class  AbsoluteEuclideanClassifier implements Classifier {
    Cluster[] clusters = null;
    double maxDistance = 0;
    
    public AbsoluteEuclideanClassifier (Cluster[] clusters, double maxDistance) {
        this.maxDistance = maxDistance;
        this.clusters = clusters;
    }
    
    /* (non-Javadoc)
     * @see uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.Classifier#classify(uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation)
     */
    public SimilarCluster[] classify (ElementVectorRepresentation element) {

        // Iterating over all the clusters, computing the similarity of each one to
        // the current element
        
        ArrayList similarClusters = new ArrayList();
        
        for (int i = 0; i < clusters.length; i++) {
            
            // A Cluster and an ElementVectorRepresentation are both passed as DoublePattern, so
            // only their raw pattern arrays are compared.
            double degree = compare(clusters[i], element);
            SimilarCluster cluster = new SimilarCluster (clusters[i], degree);
            similarClusters.add(cluster);
        }
        
        // One entry per cluster, in the same order as the clusters array, with no filtering or
        // sorting.
        return (SimilarCluster[]) similarClusters.toArray(new SimilarCluster[0]);
    }
    
    private double compare (DoublePattern from, DoublePattern to) {
        
        // When the vector lengths differ, the pair is scored 0, the same degree as a distance
        // equal to maxDistance.
        if (from.pattern.length != to.pattern.length) {
            System.out.println("ERROR different lengths");
            return 0;
        }
        
        double underRoot = 0;
        for (int i = 0; i < from.pattern.length; i++) {
            underRoot += Math.pow(from.pattern[i] - to.pattern[i], 2);
        }
        // Identical vectors give 1. With maxDistance 2, a distance of 1 gives (2 - 1) / 2 = 0.5.
        // Distances beyond maxDistance give negative degrees.
        return (maxDistance - Math.sqrt(underRoot)) / maxDistance;
    }
}
