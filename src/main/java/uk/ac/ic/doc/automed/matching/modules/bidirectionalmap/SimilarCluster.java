/*
 * Pairs a cluster with a degree that RelativeEuclideanClassifier first sets to a raw distance and
 * later overwrites with the rescaled value; getElements reads through to the wrapped cluster.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class SimilarCluster {
	
	private Cluster cluster = null;
	private double degree = 0;
	
	public SimilarCluster(Cluster cluster, double degree) {
		this.cluster = cluster;
		this.degree = degree;
	}
	
	public double getSimilarityDegree() {
		return degree;
	}
	
	public void setSimilarityDegree(double degree) {
		this.degree = degree;
	}
	
	public ElementVectorRepresentation[] getElements() {
		return this.cluster.getElements();
	}

}
