package uk.ac.ic.doc.automed.modelmanagement.matchmodel;

import java.util.HashMap;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Matches the nodes and edges of an HDM schema to the constructs of a target model by their
 * place in the graph: a node that is the parent of unnamed ("_") edges and the child of none is a
 * container (xmlschema complexElement, sql table); an unnamed edge to a node with no edges of its
 * own, and that node, are an attribute (xmlschema attribute, sql column); an unnamed edge to a
 * container is a nested container (complexElement); a named edge between containers is a
 * relationship (sql foreign_key).
 */
public class MatchModel {

	private final Model target;

	public MatchModel(Model target) {
		this.target = target;
	}

	/** HDM schema object -> its MatchObject (matched only where the target has a construct). */
	public HashMap autoMatch(Schema hdm) {
		HashMap m = new HashMap();
		SchemaObject[] sos = hdm.getSchemaObjects();
		for (int i = 0; i < sos.length; i++) {
			String c = sos[i].getConstruct().getName();
			String role = null;
			// A node is an attribute only when no edge leaves it and an unnamed edge enters it.
			// Every other node, including a root with no edges, is a container.
			if (c.equals("node"))
				role = isLeaf(hdm, sos[i]) && isChild(hdm, sos[i]) ? "attribute" : "container";
			else if (c.equals("edge")) {
				SchemaObject[] ends = sos[i].getReferencedSchemaObjects();
				// Scheme name 0 being "_" marks an unnamed edge. A named edge is a relationship
				// whatever its ends are.
				if (!"_".equals(sos[i].getSchemeNames()[0]))
					role = "relationship";
				else
					role = isLeaf(hdm, ends[ends.length - 1]) ? "attribute" : "nested";
			}
			// Constructs other than node and edge get no entry in the map.
			if (role == null)
				continue;
			MatchObject mo = new MatchObject(sos[i]);
			Construct t = construct(role);
			mo.setMatchedTarget(t);
			// Objects the target cannot express still get an entry, unmatched and with a null
			// target.
			mo.setMatched(t != null);
			m.put(sos[i], mo);
		}
		return m;
	}

	/** The construct of the target model playing the role, null if it has none. */
	private Construct construct(String role) {
		String[] names;
		if (role.equals("container"))
			names = new String[] { "complexElement", "table", "entity" };
		else if (role.equals("attribute"))
			names = new String[] { "attribute", "column", "field" };
		else if (role.equals("nested"))
			names = new String[] { "complexElement", "relationship" };
		else
			names = new String[] { "foreign_key", "keyref", "relationship" };
		// The first name the target model has wins; getConstruct throws for the others. For
		// example, a container in a model with a table construct maps to "table".
		for (int i = 0; i < names.length; i++)
			try {
				return target.getConstruct(names[i]);
			} catch (Exception e) {
				// not in this model: try the next name
			}
		return null;
	}

	/** True if no edge of the schema leaves the node (it is the parent of none). */
	private static boolean isLeaf(Schema hdm, SchemaObject node) {
		SchemaObject[] deps = hdm.getDependentSchemaObjects(node);
		for (int i = 0; i < deps.length; i++)
			if (deps[i].getConstruct().getName().equals("edge")) {
				SchemaObject[] ends = deps[i].getReferencedSchemaObjects();
				// Self-loops and edges with fewer than two ends do not make a node a parent.
				if (ends.length > 1 && ends[0].equals(node) && !ends[ends.length - 1].equals(node))
					return false;
			}
		return true;
	}

	/** True if the node is the child of an unnamed edge of the schema. */
	private static boolean isChild(Schema hdm, SchemaObject node) {
		SchemaObject[] deps = hdm.getDependentSchemaObjects(node);
		for (int i = 0; i < deps.length; i++)
			if (deps[i].getConstruct().getName().equals("edge") && "_".equals(deps[i].getSchemeNames()[0])) {
				SchemaObject[] ends = deps[i].getReferencedSchemaObjects();
				// The node counts as a child only at the last end of the edge.
				if (ends[ends.length - 1].equals(node))
					return true;
			}
		return false;
	}
}
