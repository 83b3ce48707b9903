package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import jsom.BasicMap;
import jsom.Map;
import jsom.algorithm.Algorithm;
import jsom.algorithm.FlowAlgorithm;
import jsom.algorithm.parameters.BasicPatternSelector;
import jsom.algorithm.parameters.DotProductDoubleMetric;
import jsom.algorithm.parameters.ExponentialLearningRate;
import jsom.algorithm.parameters.FlowDoubleModelUpdater;
import jsom.algorithm.parameters.FlowParameters;
import jsom.algorithm.parameters.GaussianDoubleNeighborhood;
import jsom.algorithm.parameters.LearningRate;
import jsom.algorithm.parameters.Metric;
import jsom.algorithm.parameters.ModelUpdater;
import jsom.algorithm.parameters.Neighborhood;
import jsom.algorithm.parameters.Parameters;
import jsom.algorithm.parameters.PatternSelector;
import jsom.data.AdjacentIntegerData;
import jsom.data.DoubleData;
import jsom.data.DoublePattern;
import jsom.data.IntegerData;
import jsom.data.LatticeDoubleData;
import jsom.data.RandomDoubleData;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

/**
 * This class is an implementation of {@link Clusterer} using JSOM, a
 * self-organising-map (SOM) in Java. SOM is a unsupervised artificial neural network which maps 
 * data from a high dimensional input space to a lower dimension output space. the output space 
 * is two dimensional and consists of nodes connected on a rectangular lattice. When presented 
 * with element vectors (data vectors emulating elements, e.g. for {@link 
 * DataTypeModule}) the map self-organizes into clusters 
 * by moving the nodes in the output space towards the regions in the input space where the data 
 * is more dense. The output set of clusters has each element vector classified 
 * in a specific cluster. Multiple clustering/classification runs on identical data won't 
 * necessarily produce identical results, as the map models are randomly initialised.
 */
public class JSomClusterer extends Clusterer {

	/**
	 * The 40×40 lattice has 1600 nodes, and MapDisplay compares every vector against all of them.
	 */
	private int rows = 40;
	private int columns = 40;

	public JSomClusterer(int patternSize) {
		this.patternSize = patternSize;
	}

	/**
	 * dps must be non-empty, because the pattern size is taken from the first vector.
	 */
	public JSomClusterer(ElementVectorRepresentation[] dps) { 
		addElements(dps);
		patternSize=dps[0].getSize();
	}

	/**
	 * A cluster is produced only for a map node that wins at least one vector, so the count of
	 * clusters varies with the data.
	 */
	public void createClusters() {
		Vectors vectors = new Vectors(getElements());
		Map map = clusterArrays(vectors);
		MapDisplay display = new MapDisplay(map, vectors);
		Cluster[] clusters = display.createClusters();
		this.clusters = clusters;
	}

	private Map clusterArrays(Vectors arrays) {
		Map map = null;

		// set up the SOM algorithm
		int iterations = 10000;
		double learningRate_initial = .9999;
		double learningRate_final = .0001;

		// At least one vector is required. The model length is taken from the first vector, so all
		// vectors are expected to be this long.
		int length = ((DoublePattern) arrays.get(0)).pattern.length;
		DoubleData nodes = new LatticeDoubleData(rows, columns);
		IntegerData adjMatrix = new AdjacentIntegerData(rows, columns);
		DoubleData models = new RandomDoubleData(rows, columns, length);

		map = new BasicMap(nodes, models, adjMatrix);

		Metric metric = DotProductDoubleMetric.getInstance();
		ModelUpdater updater = FlowDoubleModelUpdater.getInstance();
		// The learning rate decays exponentially from .9999 to .0001 over the 10000 iterations.
		// The Gaussian neighbourhood is driven by the same rate.
		LearningRate rate = ExponentialLearningRate.getInstance(
				learningRate_initial, learningRate_final, iterations);
		Neighborhood neighborhood = GaussianDoubleNeighborhood
				.getInstance(rate);
		PatternSelector selector = BasicPatternSelector.getInstance();

		Parameters parameters = new FlowParameters(iterations, metric, updater,
				neighborhood, selector);
		Algorithm algorithm = new FlowAlgorithm(arrays, map, parameters);
		algorithm.start();

		return map;
	}

}
