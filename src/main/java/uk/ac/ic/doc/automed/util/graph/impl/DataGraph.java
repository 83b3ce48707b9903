package uk.ac.ic.doc.automed.util.graph.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A graph that, besides its nodes and edges, holds constraint objects: named schemes over nodes
 * (or other objects) of the graph, kept as {@link Edge}s whose scheme is {name, o1, o2, ...}.
 */
public class DataGraph extends Graph {
	private static final long serialVersionUID = 3892781670000000054L;
	/**
	 * Constraints are kept apart from nodes and edges, so numberOfNodes and numberOfEdges do not
	 * count them.
	 */
	private List _constraints = new ArrayList();

	public DataGraph() {
	}

	/** Dispatches nodes to {@link #addNode(Node)}, so that subclasses see every node added. */
	public void addNode(Object n) {
		if (n instanceof Node)
			addNode((Node) n);
		else
			super.addNode(n);
	}

	public void addNode(Node n) {
		// The cast selects Graph.addNode(Object); calling addNode(n) here would call this method
		// again without end.
		super.addNode((Object) n);
	}

	/** Dispatches edges to {@link #addEdge(Edge)}, so that subclasses see every edge added. */
	public void addEdge(Object e) {
		if (e instanceof Edge)
			addEdge((Edge) e);
		else
			super.addEdge(e);
	}

	public void addEdge(Edge e) {
		super.addEdge((Object) e);
	}

	/**
	 * Adds a constraint object.
	 * @param scheme the constraint name followed by the objects it constrains
	 * @return the new constraint object
	 */
	public Object addConstraintObject(Object[] scheme) {
		// scheme must hold at least the name; an empty array throws
		// ArrayIndexOutOfBoundsException.
		Edge c = new Edge(String.valueOf(scheme[0]));
		for (int i = 1; i < scheme.length; i++)
			c.addSchemePos(scheme[i]);
		_constraints.add(c);
		return c;
	}

	public Collection getConstraints() {
		return _constraints;
	}

	public boolean removeConstraint(Object c) {
		return _constraints.remove(c);
	}

	public boolean isEmpty() {
		return numberOfNodes() == 0 && numberOfEdges() == 0 && _constraints.isEmpty();
	}

	public void clear() {
		super.clear();
		// This class's fields are set only after Graph's constructor ends, so a clear() called
		// from it sees _constraints as null.
		if (_constraints != null)
			_constraints.clear();
	}

	public Graph copy() {
		DataGraph g = new DataGraph();
		copy(g);
		return g;
	}

	protected void copy(Graph g) {
		super.copy(g);
		// The copy shares the constraint objects; it does not copy them.
		if (g instanceof DataGraph)
			for (Iterator it = _constraints.iterator(); it.hasNext();)
				((DataGraph) g)._constraints.add(it.next());
	}
}
