/*
 * Declares access to a graph, its replacement, and a map of user data.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.util.Map;

import uk.ac.ic.doc.automed.util.graph.impl.Graph;

public interface GraphModel {

	public Graph getGraphData();

	public void setGraphData(Graph graph);

	public Map getUserData();

}
