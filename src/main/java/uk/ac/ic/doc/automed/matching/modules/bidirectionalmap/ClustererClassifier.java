/*
 * Clusters the vectors of set A with a JSomClusterer, then scores each vector of set B against
 * every cluster. Each pairing of an A element with a B element gets the degree of the cluster that
 * holds the A element. The two entry points differ only in the classifier used. Both return null
 * when either list is null or empty.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class ClustererClassifier {
   
    
    public ClustererClassifier() { }
    
    public static Hashtable getAbsoluteDegrees (ArrayList patternsA, ArrayList patternsB) {
        // Both sets must be non-null and non-empty, otherwise the method returns null rather than
        // an empty table.
        if (patternsA != null && patternsA.size() > 0 && patternsB != null && patternsB.size() > 0) {
            ElementVectorRepresentation[] from = (ElementVectorRepresentation[]) patternsA.toArray(new ElementVectorRepresentation[0]);
            ElementVectorRepresentation[] to = (ElementVectorRepresentation[]) patternsB.toArray(new ElementVectorRepresentation[0]);
            
            // Clustering pattern set A
            Clusterer clusterer = null;
            Util.printDate("Clustering...");
            // Only set A is clustered. Set B is only classified against A's clusters.
            clusterer = new JSomClusterer(from);
            clusterer.createClusters();
            Util.printDate("Finished Clustering.");
            Cluster[] clusters = clusterer.getClusters();
            
            // Printing result of clustering
            for (int i = 0; i < clusters.length; i++) {
                ElementVectorRepresentation[] elementsInCluster = clusters[i].getElements();
                System.out.println(clusters[i]);
                for (int j = 0; j < elementsInCluster.length; j++) {
                    System.out.println("\t" + elementsInCluster[j]);
                }
            }
            
            Hashtable degrees = new Hashtable();
            // Classification of elements in B to clusters
            Classifier classifier = new AbsoluteEuclideanClassifier(clusters, Math.sqrt(clusterer.getPatternSize()));
            for (int i = 0; i < to.length; i++) {
                SimilarCluster[] similarClusters = classifier.classify(to[i]);
                for (int k = 0; k < similarClusters.length; k++) {
                    ElementVectorRepresentation[] similarElements = similarClusters[k].getElements();
                    for (int j = 0; j < similarElements.length; j++) {
                        // Keys put the A element first and the B element second. Every A element
                        // in a cluster gets that cluster's degree for the current B element.
                        SchemaElementPair key = new SchemaElementPair(similarElements[j].getElement(), to[i].getElement()); 
                        degrees.put(key, new Double(similarClusters[k].getSimilarityDegree()));
                    }
                }
            }
            return degrees;
        }
        return null;
    }

    /**
     * Same flow as getAbsoluteDegrees, except that it uses RelativeEuclideanClassifier, which
     * takes no maximum distance.
     */
    public static Hashtable getRelativeDegrees (ArrayList patternsA, ArrayList patternsB) {
        if (patternsA != null && patternsA.size() > 0 && patternsB != null && patternsB.size() > 0) {
            ElementVectorRepresentation[] from = (ElementVectorRepresentation[]) patternsA.toArray(new ElementVectorRepresentation[0]);
            ElementVectorRepresentation[] to = (ElementVectorRepresentation[]) patternsB.toArray(new ElementVectorRepresentation[0]);
            
            // Clustering pattern set A
            Clusterer clusterer = null;
            Util.printDate("Clustering...");
            clusterer = new JSomClusterer(from);
            clusterer.createClusters();
            Util.printDate("Finished Clustering.");
            Cluster[] clusters = clusterer.getClusters();
            
            // Printing result of clustering
            for (int i = 0; i < clusters.length; i++) {
                ElementVectorRepresentation[] elementsInCluster = clusters[i].getElements();
                System.out.println(clusters[i]);
                for (int j = 0; j < elementsInCluster.length; j++) {
                    System.out.println("\t" + elementsInCluster[j]);
                }
            }
            
            Hashtable degrees = new Hashtable();
            // Classification of elements in B to clusters
            Classifier classifier = new RelativeEuclideanClassifier(clusters);
            for (int i = 0; i < to.length; i++) {
                SimilarCluster[] similarClusters = classifier.classify(to[i]);
                for (int k = 0; k < similarClusters.length; k++) {
                    ElementVectorRepresentation[] similarElements = similarClusters[k].getElements();
                    for (int j = 0; j < similarElements.length; j++) {
                        SchemaElementPair key = new SchemaElementPair(similarElements[j].getElement(), to[i].getElement()); 
                        degrees.put(key, new Double(similarClusters[k].getSimilarityDegree()));
                    }
                }
            }
            return degrees;
        }
        return null;
    }
}
