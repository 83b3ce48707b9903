package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;
import uk.ac.ic.doc.automed.util.graph.impl.DNode;
import uk.ac.ic.doc.automed.util.graph.impl.DataGraph;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * The data behind a GraphUI: a graph (a GTree unless another is given), a map from shapes to the
 * graph objects they show, user data per shape and the selected shape. Saved and loaded by
 * serialisation.
 */
public class DefaultGraphModel implements GraphModel, Serializable {
	private static final long serialVersionUID = 389278167000012021L;

	private Graph graph;

	/** shape -> user data */
	protected Map userData = new HashMap();
	/** shape -> model object */
	protected Map objectMap = new HashMap();
	/** properties shown for the model; built on the first getPropertyObjects */
	protected Collection propObjs;

	private GShape selectedShape;

	public DefaultGraphModel() {
		this(new GTree());
	}

	/**
	 * Every model is a separate instance, so fork makes no difference here; the constructor exists
	 * for the reflective creation of further GraphUIs' models.
	 */
	public DefaultGraphModel(boolean fork) {
		this();
	}

	public DefaultGraphModel(Graph g) {
		this.graph = g;
	}

	public Graph getGraphData() {
		return graph;
	}

	public void setGraphData(Graph graph) {
		this.graph = graph;
	}

	public Map getUserData() {
		return userData;
	}

	/**
	 * @return the shape mapped to obj (the same object first, then an equal one), or null
	 */
	public Object getShapeByObject(Object obj) {
		// A null object is never looked up.
		if (obj == null) return null;
		Object found = null;
		for (Iterator it = objectMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// An identical object wins at once. Otherwise the first equal one met is kept, and
			// HashMap order decides which of several equal ones that is.
			if (e.getValue() == obj) return e.getKey();
			if (found == null && obj.equals(e.getValue())) found = e.getKey();
		}
		return found;
	}

	public Object getObjectByShape(GShape shape) {
		return objectMap.get(shape);
	}

	public void setObjectByShape(GShape shape, Object obj) {
		objectMap.put(shape, obj);
	}

	/**
	 * Removes the shape's mapping, its user data and its object from the graph (a node with its
	 * edges).
	 *
	 * @return the object the shape showed, or null
	 */
	public Object removeByShape(GShape shape) {
		Object o = objectMap.remove(shape);
		userData.remove(shape);
		// If the removed shape was selected, the selection is cleared.
		if (shape != null && shape.equals(selectedShape)) selectedShape = null;
		removeFromGraph(o);
		return o;
	}

	/**
	 * Removes the object from the graph and the mapping of the shape that showed it.
	 *
	 * @return the shape that showed it, or null
	 */
	public Object removeByObject(Object obj) {
		Object shape = getShapeByObject(obj);
		if (shape != null) {
			objectMap.remove(shape);
			userData.remove(shape);
			if (shape.equals(selectedShape)) selectedShape = null;
		}
		removeFromGraph(obj);
		return shape;
	}

	private void removeFromGraph(Object o) {
		if (o == null || graph == null) return;
		if (o instanceof Node) {
			Node n = (Node) o;
			// This iterates over a copy because edges are removed from the graph during the loop.
			List edges = new ArrayList(graph.getEdges());
			for (Iterator it = edges.iterator(); it.hasNext();) {
				Object eo = it.next();
				if (eo instanceof Edge) {
					Edge e = (Edge) eo;
					if (n.equals(e.getSource()) || n.equals(e.getTarget())) {
						graph.removeEdge(e);
						// The shapes of the removed edges lose their mapping as well.
						Object es = getShapeByObject(e);
						if (es != null) objectMap.remove(es);
					}
				}
			}
			// The node goes last, so no remaining edge refers to it.
			graph.removeNode(n);
		} else if (o instanceof Edge) {
			graph.removeEdge((Edge) o);
		}
	}

	/**
	 * True if obj is a mapped shape or a mapped model object.
	 */
	public boolean containsObject(Object obj) {
		// Both shapes (keys) and model objects (values) count.
		return objectMap.containsKey(obj) || objectMap.containsValue(obj);
	}

	/**
	 * @return the shapes whose model object is an instance of cls, or null when there are none
	 */
	public Collection getShapesByObjectType(Class cls) {
		Collection shapes = new ArrayList();
		for (Iterator it = objectMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (cls.isInstance(e.getValue())) shapes.add(e.getKey());
		}
		// Callers get null, not an empty collection, and must check for it.
		return shapes.isEmpty() ? null : shapes;
	}

	/**
	 * Creates a data node (DNode, as the planner and the query-mapping view look for) named and
	 * holding the label and adds it to the graph (the first node of a tree becomes its root).
	 */
	public Object addNode(String label) {
		Node n = new DNode(label, label);
		if (graph instanceof DataGraph) ((DataGraph) graph).addNode(n);
		else graph.addNode(n);
		return n;
	}

	/**
	 * Adds an edge from the node of n1 to the node of n2 (in a tree, n1 is the parent). A node
	 * shape that has no model object yet gets the unmapped graph node of its label, or a new one.
	 * The edge shape is mapped to the new edge.
	 */
	public Object addEdge(Object edgeShape, GNode n1, GNode n2, Object data) {
		Node src = nodeOf(n1);
		Node tgt = nodeOf(n2);
		Edge e = new Edge(src, tgt, data);
		if (graph instanceof DataGraph) ((DataGraph) graph).addEdge(e);
		else graph.addEdge(e);
		if (edgeShape instanceof GShape) objectMap.put(edgeShape, e);
		return e;
	}

	private Node nodeOf(GNode shape) {
		Object o = objectMap.get(shape);
		if (o instanceof Node) return (Node) o;
		String label = shape.getLabel();
		for (Iterator it = graph.getNodes().iterator(); it.hasNext();) {
			Object no = it.next();
			// A graph node already shown by another shape is not reused. A null label never
			// matches, so a fresh node is made. For example, a shape "A" takes an unmapped node
			// named "A".
			if (no instanceof Node && !objectMap.containsValue(no)
					&& label != null && label.equals(((Node) no).getName())) {
				objectMap.put(shape, no);
				return (Node) no;
			}
		}
		Node n = (Node) addNode(label);
		objectMap.put(shape, n);
		return n;
	}

	public GShape getSelectedShape() {
		return selectedShape;
	}

	public void setSelectedShape(GShape shape) {
		this.selectedShape = shape;
	}

	/**
	 * Empties the graph, the mappings, the user data and the selection.
	 */
	public void clear() {
		if (graph != null) graph.clear();
		objectMap.clear();
		userData.clear();
		selectedShape = null;
	}

	public void clearUserData() {
		userData.clear();
	}

	/**
	 * The whole model is written, so the graph, the shapes and the user data must all be
	 * serialisable. The stream is closed even when writing fails, and any failure is rethrown with
	 * the file name.
	 */
	public void save(File f) throws AutoMedException {
		try {
			ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(f));
			try {
				oout.writeObject(this);
			} finally {
				oout.close();
			}
		} catch (Exception ex) {
			throw new AutoMedException("Failed to save graph model to file " + f, ex);
		}
	}

	/**
	 * Reads a model saved by save and takes over its graph, mappings, user data and selection.
	 *
	 * @return the model read from the file
	 */
	public DefaultGraphModel load(File f) throws AutoMedException {
		return load(f, true);
	}

	protected DefaultGraphModel load(File f, boolean serialised) throws AutoMedException {
		DefaultGraphModel m = null;
		try {
			ObjectInputStream oin = new ObjectInputStream(new FileInputStream(f));
			try {
				m = (DefaultGraphModel) oin.readObject();
			} finally {
				oin.close();
			}
		} catch (Exception ex) {
			throw new AutoMedException("Failed to load graph model from file " + f, ex);
		}
		// Fields are taken over only after a successful read; on failure this model is left
		// unchanged. The property objects need no rebuild because they read these fields live.
		graph = m.graph;
		objectMap = m.objectMap;
		userData = m.userData;
		selectedShape = m.selectedShape;
		return m;
	}

	public Collection getPropertyObjects() {
		if (propObjs == null) {
			// Built once. Each value is read from the model's fields whenever it is shown, so the
			// values follow later changes.
			propObjs = new TreeSet();
			Collections.addAll(propObjs, new SimplePropertyObject() {
				public String getName() {
					return "nodes";
				}

				public Object getValue() {
					// Counts are given as strings, and as "0" when there is no graph.
					return graph != null ? graph.getNodeCount() + "" : "0";
				}
			}, new SimplePropertyObject() {
				public String getName() {
					return "edges";
				}

				public Object getValue() {
					return graph != null ? graph.getEdges().size() + "" : "0";
				}
			}, new SimplePropertyObject() {
				public String getName() {
					return "graph";
				}

				public Object getValue() {
					return graph != null ? graph.getClass().getSimpleName() : null;
				}
			}, new SimplePropertyObject() {
				public String getName() {
					return "selected shape";
				}

				public Object getValue() {
					return selectedShape;
				}
			});
		}
		return propObjs;
	}

	public String toString() {
		return String.valueOf(graph);
	}
}
