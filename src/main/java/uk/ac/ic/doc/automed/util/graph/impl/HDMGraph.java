package uk.ac.ic.doc.automed.util.graph.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;

/**
 * A schema of a peer as a graph of HDM objects: nodes, edges (the graph's edge list holds the
 * edge objects) and constraints, with metadata per object (e.g. its key range). Keyword nodes
 * (K nodes) are mapped to the objects they name by K-to-O edges.
 */
public class HDMGraph extends DataGraph implements SchemaI {
	private static final long serialVersionUID = 3892781670000000056L;

	private String peer;
	private String schemaName;
	protected double rank;
	/**
	 * Keyword nodes and K-to-O edges are held apart from the graph, so node and edge counts and
	 * allObjects leave them out.
	 */
	private List kNodes = new ArrayList();
	private List k2oEdges = new ArrayList();

	public HDMGraph(String peer, String schemaName) {
		this.peer = peer;
		this.schemaName = schemaName;
	}

	public String getPeer() {
		return peer;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getName() {
		return schemaName;
	}

	public String getLabel() {
		return schemaName;
	}

	public double getRank() {
		return rank;
	}

	public void setRank(double rank) {
		this.rank = rank;
	}

	/**
	 * String.valueOf lets a null peer or schema name be compared without a NullPointerException.
	 */
	public boolean isSameSchema(HDMGraph g) {
		return g != null && String.valueOf(peer).equals(String.valueOf(g.peer))
			&& String.valueOf(schemaName).equals(String.valueOf(g.schemaName));
	}

	// objects

	private HDMObject newObject(String name, String construct, String type) {
		// Every object made here takes this graph's peer and schema, which HDMObject.equals
		// compares.
		return new HDMObject(name, construct, type, peer, schemaName);
	}

	/**
	 * Adds the node &lt;&lt;name&gt;&gt; (brackets optional), or returns the one there is.
	 */
	public HDMObject addNodeObject(String name, String dtype) {
		String n = strip(name);
		HDMObject o = getObject(n);
		// A match that is not a node does not count; a new node is added then.
		if (o == null || !o.isConstructType(HDMObject.NODE)) {
			o = newObject(n, HDMObject.NODE, dtype);
			addNode(o);
		}
		return o;
	}

	/**
	 * Adds the edge of the scheme text &lt;&lt;e,n1,n2&gt;&gt;; its nodes are the graph's nodes of
	 * those names (added when missing).
	 */
	public void addEdgeObject(String scheme) {
		// Parsing adds missing nodes even when the edge is already in the graph.
		HDMObject e = parse(scheme, HDMObject.EDGE);
		// Edges are compared by peer, schema and scheme text, so adding the same text twice adds
		// one edge.
		if (!getEdges().contains(e))
			addEdge(e);
	}

	/**
	 * Adds the constraint of the scheme text &lt;&lt;type,o1,...&gt;&gt;.
	 */
	public void addConstraintObject(String scheme) {
		HDMObject c = parse(scheme, HDMObject.CONSTRAINT);
		if (!getConstraints().contains(c))
			getConstraints().add(c);
	}

	/**
	 * Adds a constraint: its type name followed by the objects it is over.
	 */
	public Object addConstraintObject(Object[] scheme) {
		// scheme must hold at least the type name.
		HDMObject c = newObject(String.valueOf(scheme[0]), HDMObject.CONSTRAINT, null);
		for (int i = 1; i < scheme.length; i++)
			c.addSchemePos(scheme[i] instanceof HDMObject ? (HDMObject) scheme[i] : addNodeObject(String.valueOf(scheme[i]), null));
		// Unlike addConstraintObject(String), this adds without checking for an equal constraint.
		getConstraints().add(c);
		return c;
	}

	/**
	 * Adds the object to the nodes, edges or constraints, by its construct type.
	 */
	public void addObject(HDMObject o) {
		// Any construct type other than node or constraint goes to the edges.
		if (o.isConstructType(HDMObject.NODE)) {
			if (!getNodes().contains(o))
				addNode(o);
		} else if (o.isConstructType(HDMObject.CONSTRAINT)) {
			if (!getConstraints().contains(o))
				getConstraints().add(o);
		} else if (!getEdges().contains(o)) {
			addEdge(o);
		}
	}

	public boolean containsNode(HDMObject o) {
		return getNodes().contains(o);
	}

	public boolean containsEdge(HDMObject o) {
		return getEdges().contains(o);
	}

	public boolean containsConstraint(HDMObject o) {
		return getConstraints().contains(o);
	}

	/**
	 * The object whose scheme text (or, for a node, name) is the given one, or null.
	 */
	public HDMObject getObject(String name) {
		// Matched by full scheme text, e.g. <<e,a,b>>; a node also matches by its bare name, so a
		// and <<a>> find the same node. Nodes are searched first, then edges, then constraints;
		// the first match wins.
		String n = name.trim();
		String bare = strip(n);
		for (Iterator it = allObjects().iterator(); it.hasNext();) {
			HDMObject o = (HDMObject) it.next();
			if (o.getSchemeNamesString().equals(n)
				|| (o.isConstructType(HDMObject.NODE) && o.getName().equals(bare)))
				return o;
		}
		return null;
	}

	/**
	 * The edges and constraints defined over the object, or null when there are none.
	 */
	public Collection getDependentObjects(HDMObject o) {
		return getDependentObjects(o, null);
	}

	/**
	 * The objects of the construct type (all when null) defined over the object, or null.
	 */
	public Collection getDependentObjects(HDMObject o, String type) {
		List result = new ArrayList();
		for (Iterator it = allObjects().iterator(); it.hasNext();) {
			HDMObject d = (HDMObject) it.next();
			// indexOf counts from 1 and gives -1 when absent, so > 0 means o is a direct position
			// of d; objects nested deeper do not count.
			if ((type == null || d.isConstructType(type)) && d.indexOf(o) > 0)
				result.add(d);
		}
		// null, not an empty collection, when nothing depends on o.
		return result.isEmpty() ? null : result;
	}

	public Collection getDependentObjects(SchemaObjectI o, String type) {
		return getDependentObjects((HDMObject) o, type);
	}

	private List allObjects() {
		// A new list on each call, ordered nodes, edges, constraints; changing it does not change
		// the graph.
		List all = new ArrayList(getNodes());
		all.addAll(getEdges());
		all.addAll(getConstraints());
		return all;
	}

	// keyword nodes

	public void addKNode(Node k) {
		if (!kNodes.contains(k))
			kNodes.add(k);
	}

	public boolean containsKNode(Node k) {
		return kNodes.contains(k);
	}

	/**
	 * The K-to-O edges (keyword node to object), as QueryMapping reads them.
	 */
	public Collection getK2Nodes() {
		return k2oEdges;
	}

	public void addK2ONode(Node k, HDMObject o) {
		// Duplicates are kept: adding the same pair twice gives two edges.
		k2oEdges.add(new Edge(k, o, null));
	}

	/**
	 * The K-to-O edges from the keyword node, or null. A graph read from the index has keyword
	 * nodes of its own, so a query's keyword node is matched by its keyword (data) too.
	 */
	public Collection getK2OMapEdge(Node k) {
		List result = new ArrayList();
		for (Iterator it = k2oEdges.iterator(); it.hasNext();) {
			Edge e = (Edge) it.next();
			Object kd = e.getSource().getData();
			// Matched by equal node or by equal keyword data; an edge whose keyword data is null
			// matches only by node.
			if (e.getSource().equals(k) || (kd != null && kd.equals(k.getData())))
				result.add(e);
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * The first object the keyword node is mapped to, or null.
	 */
	public HDMObject getK2O(Node k) {
		Collection edges = getK2OMapEdge(k);
		// The first mapping in the order the mappings were added.
		return edges == null ? null : getK2O((Edge) edges.iterator().next());
	}

	public HDMObject getK2O(Edge e) {
		return (HDMObject) e.getTarget();
	}

	/**
	 * The keyword nodes mapped to the object, or null.
	 */
	public Collection getKFromO(HDMObject o) {
		List result = new ArrayList();
		for (Iterator it = k2oEdges.iterator(); it.hasNext();) {
			Edge e = (Edge) it.next();
			if (e.getTarget().equals(o))
				result.add(e.getSource());
		}
		return result.isEmpty() ? null : result;
	}

	// SchemaI

	public SchemaObjectI[] getDependentSchemaObjects(SchemaObjectI so) {
		return getDependentSchemaObjects(so, null);
	}

	public SchemaObjectI[] getDependentSchemaObjects(SchemaObjectI so, String type) {
		Collection c = getDependentObjects((HDMObject) so, type);
		// null when nothing depends on so.
		return c == null ? null : (SchemaObjectI[]) c.toArray(new SchemaObjectI[c.size()]);
	}

	public SchemaObjectI[] getObjects() {
		List all = allObjects();
		return (SchemaObjectI[]) all.toArray(new SchemaObjectI[all.size()]);
	}

	public SchemaObjectI[] getObjects(String type) {
		List result = new ArrayList();
		for (Iterator it = allObjects().iterator(); it.hasNext();) {
			HDMObject o = (HDMObject) it.next();
			if (o.isConstructType(type))
				result.add(o);
		}
		return (SchemaObjectI[]) result.toArray(new SchemaObjectI[result.size()]);
	}

	/**
	 * Returns o itself, even when an equal object was already there and nothing was added.
	 */
	public SchemaObjectI createSchemaObject(SchemaObjectI o) {
		addObject((HDMObject) o);
		return o;
	}

	public SchemaObjectI getObject(SchemaObjectI o) {
		// Matched by scheme text alone, so an object of another peer or schema finds this graph's
		// object of the same text.
		return getObject(o.getSchemeNamesString(false));
	}

	/**
	 * Unlike getObject, this uses equals, so peer and schema must match as well.
	 */
	public boolean containsObject(SchemaObjectI o) {
		return allObjects().contains(o);
	}

	/**
	 * peer:schema with its nodes, edges and constraints (the edge list holds edge objects, not
	 * graph edges, so Graph's text does not apply).
	 */
	public String toString() {
		return peer + ":" + schemaName + " nodes " + getNodes() + " edges " + getEdges() + " constraints "
			+ getConstraints();
	}

	// scheme text

	private static String strip(String s) {
		// Only one outer pair of brackets goes: <<<<a>>>> gives <<a>>.
		s = s.trim();
		if (s.startsWith("<<") && s.endsWith(">>"))
			s = s.substring(2, s.length() - 2).trim();
		return s;
	}

	/**
	 * Builds the object of a scheme text: its first part names it, the others are nodes of this
	 * graph (a nested scheme in brackets becomes an edge object).
	 */
	private HDMObject parse(String scheme, String construct) {
		List parts = split(strip(scheme));
		HDMObject o = newObject((String) parts.get(0), construct, null);
		for (int i = 1; i < parts.size(); i++) {
			String p = (String) parts.get(i);
			// Only a bracketed part with a comma inside is a nested scheme: <<a>> stays the node
			// a, <<e,a,b>> becomes an edge.
			if (p.startsWith("<<") && strip(p).indexOf(',') >= 0) {
				// An existing object of that text is reused. A nested edge not yet in the graph is
				// built as a position but not added to the graph.
				HDMObject nested = getObject(p);
				o.addSchemePos(nested != null ? nested : parse(p, HDMObject.EDGE));
			} else {
				o.addSchemePos(addNodeObject(p, null));
			}
		}
		return o;
	}

	/**
	 * Splits at the commas outside nested &lt;&lt; &gt;&gt;.
	 */
	private static List split(String s) {
		List parts = new ArrayList();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			// Brackets advance i by two, counting the loop's ++, so >> is never read as two single
			// >. Example: e,<<f,a,b>>,c splits into e, <<f,a,b>>, c.
			if (s.startsWith("<<", i)) {
				depth++;
				i++;
			} else if (s.startsWith(">>", i)) {
				depth--;
				i++;
			} else if (s.charAt(i) == ',' && depth == 0) {
				parts.add(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		// The last part is always added, so a trailing comma leaves an empty last part.
		parts.add(s.substring(start).trim());
		return parts;
	}
}
