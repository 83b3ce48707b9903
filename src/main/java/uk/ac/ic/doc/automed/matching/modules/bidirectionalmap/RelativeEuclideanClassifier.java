/*
 * Scores how close one element vector is to each of a fixed set of clusters by Euclidean distance,
 * then rescales those distances to relative degrees. classify measures every cluster with compare
 * and tracks the smallest and largest distance. It wraps each cluster in a SimilarCluster, and a
 * second pass overwrites each raw distance with its rescaled value.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;
import java.util.Iterator;

import jsom.data.DoublePattern;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class RelativeEuclideanClassifier implements Classifier {

	private Cluster[] clusters = null;
	
	public RelativeEuclideanClassifier(Cluster[] clusters) {
		this.clusters = clusters;
	}
	
	public SimilarCluster[] classify(ElementVectorRepresentation element) {
		ArrayList similarClusters = new ArrayList();
		// Distances are square roots, so they are never negative, and the first cluster always
		// replaces the -1.
		double max = -1;
		double min = Double.MAX_VALUE;
		for(int i=0; i<clusters.length; i++) {
			double degree = compare(clusters[i], element);
			if(degree > max) max = degree;
			if(degree < min) min = degree;
			SimilarCluster cluster = new SimilarCluster(clusters[i], degree);
			similarClusters.add(cluster);
		}
		Iterator it = similarClusters.iterator();
		while(it.hasNext()) {
			SimilarCluster cluster = (SimilarCluster)it.next();
			// The nearest cluster gets 1 and the farthest gets 0: distances 2, 5 and 3 give 1, 0
			// and 2/3.
			double distance = cluster.getSimilarityDegree();
			// When max equals min, every distance is the same. Each cluster is then given 1, which
			// avoids dividing 0 by 0.
			if(max == min) cluster.setSimilarityDegree(1);
			else cluster.setSimilarityDegree((max-distance)/(max-min));
		}
		return (SimilarCluster[])((SimilarCluster[])similarClusters.toArray(new SimilarCluster[0]));
	}

	private double compare(DoublePattern from, DoublePattern to) {
		double res = 0;
		if(from.pattern.length != to.pattern.length) {
			 System.out.println("ERROR different lengths");
			 return 0;
		}
		double underRoot = 0;
		for(int i=0; i<from.pattern.length; i++) underRoot += Math.pow(from.pattern[i]-to.pattern[i],2);
		res = Math.sqrt(underRoot);
		return res;
	}

}
