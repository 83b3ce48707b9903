package uk.ac.ic.doc.automed.p2p.rank;

import Jama.Matrix;

/**
 * An algorithm that ranks the nodes of a graph.
 */
public interface RankAlgorithm {

	/**
	 * @return the rank vector, one row per node
	 */
	Matrix rank();
}
