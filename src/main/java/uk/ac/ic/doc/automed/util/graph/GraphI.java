/*
 * Graph operations: adding nodes and edges, iterating and counting them, and querying an edge's
 * endpoints and a node's in-edges, out-edges, out-degree and adjacent nodes.
 */
package uk.ac.ic.doc.automed.util.graph;

import java.util.Iterator;
import java.util.List;

import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * A graph of nodes and edges; implemented by {@link uk.ac.ic.doc.automed.util.graph.impl.Graph}.
 */
public interface GraphI {

	/**
	 * Takes Object rather than Node; DataGraph hands any non-Node value on to its parent's addNode
	 * unchanged.
	 */
	public void addNode(Object n);

	public void addEdge(Object e);

	public Iterator nodeIterator();

	public Iterator edgeIterator();

	public int numberOfNodes();

	public int numberOfEdges();

	public Node source(Edge e);

	public Node target(Edge e);

	public List getInEdges(Node n);

	public List getOutEdges(Node n);

	public int getOutDegree(Node n);

	public List getAdjNodes(Node n);

	public Edge getUndirectedEdge(Node n1, Node n2);
}
