package uk.ac.ic.doc.automed.p2p.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;

/**
 * Helpers over HDM schemas seen as graphs (SchemaI/HDMGraph): the graph of a stored schema, the
 * neighbourhood of a node, edge paths, and back from a graph to a stored schema.
 */
public class SchemaToolKit {

	private static final String NODE = "node";
	private static final String EDGE = "edge";

	private SchemaToolKit() {}

	/**
	 * The graph of an HDM schema: its nodes, then its edges, then its other objects as
	 * constraints, each by its scheme text.
	 */
	public static HDMGraph getHDMGraph(Schema s, String peer) {
		// The graph is named by the peer and the schema name.
		HDMGraph g = new HDMGraph(peer, s.getName());
		SchemaObject[] objs = s.getSchemaObjects();
		List edges = new ArrayList();
		List others = new ArrayList();
		// Edges and other objects are only collected in this loop. They are added after every
		// node, so each node is in the graph before any edge or constraint that may refer to it.
		for (int i = 0; i < objs.length; i++) {
			String cname = objs[i].getConstruct().getName();
			if (cname.equals(NODE)) {
				String type = null;
				// If the type lookup throws, the node is added with a null type.
				try {
					type = objs[i].getSchemaObjectTypeName();
				} catch (Exception ex) {
					// untyped node
				}
				g.addNodeObject(objs[i].getSchemeNamesString(), type);
			} else if (cname.equals(EDGE)) {
				edges.add(objs[i].getSchemeNamesString());
			} else {
				others.add(objs[i].getSchemeNamesString());
			}
		}
		for (Iterator it = edges.iterator(); it.hasNext();)
			g.addEdgeObject((String) it.next());
		for (Iterator it = others.iterator(); it.hasNext();)
			g.addConstraintObject((String) it.next());
		return g;
	}

	/**
	 * The first node of the graph, or null.
	 */
	public static SchemaObjectI getFirstNodalObject(SchemaI g) {
		SchemaObjectI[] nodes = g.getObjects(NODE);
		return nodes.length > 0 ? nodes[0] : null;
	}

	/**
	 * The neighbourhood of a node: the node, the edges over it, their other objects, and the
	 * constraints over any of these.
	 */
	public static SchemaI getNeighbourhoodGraph(SchemaObjectI n, SchemaI g, String peer) {
		// Fresh collections give one neighbourhood with no walk state shared with other calls.
		return getNeighbourhoodGraph(n, g, peer, new Stack(), new java.util.HashSet(), new Stack());
	}

	/**
	 * The neighbourhood of a node, as a step of a walk over the whole graph.
	 * @param processedNodes	gets the nodes of this neighbourhood
	 * @param connectedHops	gets the nodes to take as the next centres: the neighbours not yet
	 * 	taken, or, when there are none, the first node of the graph not yet taken
	 * @param processedConstraints	shared by the walk: the centres taken and the constraints
	 * 	already placed in a neighbourhood (a constraint is placed once)
	 * @return the neighbourhood, or null when the node was already taken as a centre
	 */
	public static SchemaI getNeighbourhoodGraph(SchemaObjectI n, SchemaI g, String peer, Stack processedNodes,
			Set connectedHops, Stack processedConstraints) {
		// processedConstraints holds both the centres already taken and the constraints already
		// placed. Returning null for a taken centre stops the walk from visiting it again.
		if (processedConstraints.contains(n))
			return null;
		processedConstraints.push(n);
		HDMGraph h = new HDMGraph(peer, g.getSchemaName());
		h.addObject((HDMObject) n);
		processedNodes.push(n);
		List members = new ArrayList();
		members.add(n);
		SchemaObjectI[] edges = g.getDependentSchemaObjects(n, EDGE);
		if (edges != null) {
			for (int i = 0; i < edges.length; i++) {
				HDMObject e = (HDMObject) edges[i];
				for (Iterator it = e.getSchemeDefinition().iterator(); it.hasNext();) {
					Object o = it.next();
					// members starts with the centre, so neither the centre nor an object shared
					// by several edges is added twice.
					if (o instanceof HDMObject && !members.contains(o)) {
						h.addObject((HDMObject) o);
						members.add(o);
						processedNodes.push(o);
						// Only node objects that were never taken as centres become hops.
						if (((HDMObject) o).isConstructType(NODE) && !processedConstraints.contains(o))
							connectedHops.add(o);
					}
				}
				h.addObject(e);
				members.add(e);
			}
		}
		for (Iterator it = new ArrayList(members).iterator(); it.hasNext();) {
			SchemaObjectI m = (SchemaObjectI) it.next();
			SchemaObjectI[] cons = g.getDependentSchemaObjects(m, "constraint");
			for (int i = 0; cons != null && i < cons.length; i++) {
				// A constraint goes only into the first neighbourhood that reaches it.
				if (!processedConstraints.contains(cons[i])) {
					h.addObject((HDMObject) cons[i]);
					processedConstraints.push(cons[i]);
				}
			}
		}
		// When no neighbour is left, the first untaken node is added as the only hop. This lets
		// the walk reach parts of the graph with no edges to the nodes already visited.
		if (connectedHops.isEmpty()) {
			SchemaObjectI[] nodes = g.getObjects(NODE);
			for (int i = 0; i < nodes.length; i++) {
				if (!processedConstraints.contains(nodes[i])) {
					connectedHops.add(nodes[i]);
					break;
				}
			}
		}
		return h;
	}

	/**
	 * Writes into out the edges (and, when withNodes, the objects they join) of a path of edges
	 * in h from one object to another. edgeHist holds the edges of the path being tried.
	 */
	public static void getEdgePath(SchemaObjectI from, SchemaObjectI to, SchemaI h, Stack edgeHist, SchemaI out,
			boolean withNodes) {
		// When a path is found, edgeHist holds its edges in order. When none is found, edgeHist
		// ends as it began and out is left unchanged.
		if (findPath(from, to, h, edgeHist)) {
			for (Iterator it = edgeHist.iterator(); it.hasNext();) {
				HDMObject e = (HDMObject) it.next();
				if (withNodes) {
					for (Iterator oit = e.getSchemeDefinition().iterator(); oit.hasNext();) {
						Object o = oit.next();
						// An edge's objects go into out before the edge itself, so the edge refers
						// to objects out already holds.
						if (o instanceof HDMObject && !out.containsObject((SchemaObjectI) o))
							out.createSchemaObject((SchemaObjectI) o);
					}
				}
				if (!out.containsObject(e))
					out.createSchemaObject(e);
			}
		}
	}

	private static boolean findPath(SchemaObjectI from, SchemaObjectI to, SchemaI h, Stack edgeHist) {
		// Depth first. Equal endpoints give an empty path.
		if (from.equals(to))
			return true;
		SchemaObjectI[] edges = h.getDependentSchemaObjects(from, EDGE);
		for (int i = 0; edges != null && i < edges.length; i++) {
			// Edges already on the current path are skipped, which stops the search going round
			// cycles.
			if (edgeHist.contains(edges[i]))
				continue;
			edgeHist.push(edges[i]);
			for (Iterator it = edges[i].getSchemeDefinition().iterator(); it.hasNext();) {
				Object o = it.next();
				// from is skipped among the edge's objects, so the search moves on to the edge's
				// other end.
				if (o instanceof SchemaObjectI && !o.equals(from) && findPath((SchemaObjectI) o, to, h, edgeHist))
					return true;
			}
			// On a dead end the edge is popped, so edgeHist holds only the current path.
			edgeHist.pop();
		}
		return false;
	}

	/**
	 * For each node of h, the edges and constraints of g over it that h does not hold; null when
	 * there are none.
	 */
	public static Map getSemanticObjects(SchemaI h, SchemaI g) {
		Map result = new HashMap();
		SchemaObjectI[] nodes = h.getObjects(NODE);
		for (int i = 0; i < nodes.length; i++) {
			SchemaObjectI[] deps = g.getDependentSchemaObjects(nodes[i]);
			Collection conns = new ArrayList();
			for (int j = 0; deps != null && j < deps.length; j++) {
				if (!h.containsObject(deps[j]))
					conns.add(deps[j]);
			}
			if (!conns.isEmpty())
				result.put(nodes[i], conns);
		}
		// null is returned instead of an empty map.
		return result.isEmpty() ? null : result;
	}

	/**
	 * The data-source schemas of the schema whose names are not among the excluded ones.
	 */
	public static Schema[] getDataSourceSchemasNotIn(Schema s, String[] excluded) {
		Schema[] sources = s.getAttachedSchemas(3);
		List result = new ArrayList();
		for (int i = 0; sources != null && i < sources.length; i++) {
			boolean out = false;
			// A source is dropped only on an exact name match. A null excluded array drops
			// nothing.
			for (int j = 0; excluded != null && j < excluded.length; j++)
				out |= sources[i].getName().equals(excluded[j]);
			if (!out)
				result.add(sources[i]);
		}
		return (Schema[]) result.toArray(new Schema[result.size()]);
	}

	/**
	 * Stores the graph of a query mapping as a new HDM schema (a transient one, like the copies
	 * DataToolKit makes): nodes first, then edges and constraints over the objects made before.
	 */
	public static Schema toSchema(QueryMapping qmap, String name) throws AutoMedException {
		// The id is the negation of (1 + r) * 1000 for r in [0, 1), truncated toward zero, so it
		// lies from -1999 to -1000. For example, r = 0.25 gives -1250.
		Schema s = Schema.createTransientSchema((int) (-1 * (1 + Math.random()) * 1000.0), name, 2);
		Model hdm = Model.getModel("hdm");
		Map made = new HashMap();
		// Nodes come first, then edges, then constraints, so made already holds any object that an
		// edge or constraint refers to.
		List objs = new ArrayList(qmap.getNodes());
		objs.addAll(qmap.getEdges());
		objs.addAll(qmap.getConstraints());
		for (Iterator it = objs.iterator(); it.hasNext();) {
			HDMObject o = (HDMObject) it.next();
			List def = o.getSchemeDefinition();
			Object[] scheme = new Object[def.size()];
			for (int i = 0; i < scheme.length; i++) {
				Object d = def.get(i);
				scheme[i] = d instanceof HDMObject ? made.get(d) : d;
			}
			Construct c = hdm.getConstruct(o.getConstructType());
			// Keyed by the graph object, so later schemes can look it up.
			made.put(o, s.createTransientSchemaObject(c, null, scheme));
		}
		return s;
	}
}
