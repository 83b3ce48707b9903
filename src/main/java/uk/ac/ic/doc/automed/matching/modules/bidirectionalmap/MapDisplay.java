package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jsom.Map;
import jsom.algorithm.parameters.DotProductDoubleMetric;
import jsom.algorithm.parameters.Metric;
import jsom.data.DoublePattern;
import jsom.data.Pattern;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

/**
 * Projects element vectors onto a trained self-organising map: each vector is
 * assigned to the map node whose model matches it best, and the vectors
 * gathered at each node form a {@link Cluster}.
 */
public class MapDisplay {
	private double _xmcmax = 0.0;

	private double _ymcmax = 0.0;

	private Map _map = null;

	private Vectors _data = null;

	private java.util.Map _projected = null;

	private java.util.Map _nodeLabels = null;

	public MapDisplay(Map map, Vectors data) {

		double[] n = null;
		Pattern veci = null;

		Metric metric = DotProductDoubleMetric.getInstance();

		double nodei = 0;
		double tempd = 0;

		int winner = 0;

		Set temp = null;

		if (map == null) {
			throw new NullPointerException("map was null");
		} else if (data == null) {
			throw new NullPointerException("data was null");
		}

		_map = map;
		_data = data;

		// The maxima start at 0.0, so they never fall below zero. Node patterns need at least two
		// coordinates.
		for (int i = 0; i < _map.count(); i++) {
			n = ((DoublePattern) _map.getNode(i).getPattern()).pattern;
			if (n[0] > _xmcmax) {
				_xmcmax = n[0];
			}

			if (n[1] > _ymcmax) {
				_ymcmax = n[1];
			}
		}

		_projected = new HashMap(_map.count());

		// For each element vector...
		for (int i = 0; i < _data.count(); i++) {
			// ...go through all the elements of the SOM to find one closest
			// (winner)
			// to the element vector.
			veci = _data.get(i);

			// With the dot product metric a higher score is a better match. The strict > keeps the
			// lowest-index node on ties.
			nodei = -Double.MAX_VALUE;

			for (int j = 0; j < _map.count(); j++) {
				tempd = metric.compare(veci, _map.getModel(j).getPattern());
				if (tempd > nodei) {
					nodei = tempd;
					winner = j;
				}
			}

			// ...get the winner map node and add the element vector to it
			temp = (Set) _projected.get(_map.getNode(winner));
			if (temp == null) {
				temp = new HashSet();
				_projected.put(_map.getNode(winner), temp);
			}

			// A vector equal to one already in the node's set is not added again.
			temp.add(veci);
		}
	}

	public void print() {
		Iterator it = _projected.values().iterator();
		while (it.hasNext()) {
			Set cluster = (Set) it.next();
			System.out.println(cluster);
		}
	}

	/**
	 * Every stored set holds at least one vector, so attributes[0] exists. Cluster order follows
	 * HashMap iteration and is not stable.
	 */
	public Cluster[] createClusters() {
		// create cluster data objects from the projected outputs
		Collection clusters = _projected.values();
		Iterator clusterIterator = clusters.iterator();
		int sizeOfClusters = clusters.size();
		Cluster[] centers = new Cluster[sizeOfClusters];
		int clusterNumber = 0;
		while (clusterIterator.hasNext()) {
			Set cluster = (Set) clusterIterator.next();
			Object[] attributes = cluster.toArray(); 
			int numOfAttributes = attributes.length;
			int sizeOfAttribute = ((DoublePattern) attributes[0]).pattern.length;
			centers[clusterNumber] = new Cluster();
			for (int i = 0; i < numOfAttributes; i++) {
				// The data vectors must be ElementVectorRepresentation instances, or this cast
				// fails.
				ElementVectorRepresentation pattern = (ElementVectorRepresentation) attributes[i];
				centers[clusterNumber].addElement(pattern);
			}
			clusterNumber++;
		}
		return centers;
	}

	/**
	 * Returns the internal map itself, so changes to it affect later createClusters calls.
	 */
	public java.util.Map getProjected() {
		return _projected;
	}

	public void setNodeLabels(java.util.Map nodeLabels) {
		_nodeLabels = nodeLabels;
	}
}
