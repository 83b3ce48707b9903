/*
 * Turns an HDM schema into an ER schema in two passes over the TransformModel's match objects.
 * Each addition yields a new schema that the next step builds on. The first pass adds an entity,
 * named by the node's value, for every HDM node matched to a construct of class 1, and records the
 * node's extent as that entity's scheme. The second pass adds an attribute for each HDM edge
 * matched to a class 2 construct whose first end became an entity, and gives the edge and its far
 * node extents over it. removeHDMConstructs then removes the HDM objects.
 */
package uk.ac.ic.doc.automed.modelmanagement.modelgen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.MatchObject;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.TransformModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Generates an ER schema from an HDM schema: a node matched to an entity (a nodal construct)
 * becomes an entity, each unnamed edge from it to a leaf node (matched to a link-nodal construct)
 * an attribute of that entity; then the HDM objects are removed.
 */
public class HDMToER extends HDMToHighLevel {

	public HDMToER(Schema sourceSchema, int features) throws NotFoundException {
		super(sourceSchema, features);
	}

	public Schema execute(TransformModel tm) throws AutoMedException {
		Map matches = tm.getMatchObjects();
		// The HDM objects are recorded from the source schema before anything is added, so the
		// final removal covers exactly these.
		addHDMObjectsToHashTables();
		Schema s = sourceSchema;
		Map entities = new HashMap();
		for (Iterator it = matches.values().iterator(); it.hasNext();) {
			MatchObject mo = (MatchObject) it.next();
			SchemaObject so = mo.getSchemaObject();
			Construct target = mo.getMatchedTarget();
			if (so.getConstruct().equals(node) && target != null && target.getConstructClass() == 1) {
				Schema next = s.applyAddTransformation(target, new Object[] { so.getValue() }, so
						.getSchemeNamesString(true), null);
				// The transformation between s and next is looked up only to fetch the object that
				// this add created.
				SchemaObject entity = Transformation.getTransformation(s, next).getSchemaObject(next);
				s = next;
				entities.put(so, entity);
				extents.put(so, entity.getSchemeNamesString(true));
			}
		}
		for (Iterator it = matches.values().iterator(); it.hasNext();) {
			MatchObject mo = (MatchObject) it.next();
			SchemaObject so = mo.getSchemaObject();
			Construct target = mo.getMatchedTarget();
			if (!so.getConstruct().equals(edge) || target == null || target.getConstructClass() != 2)
				continue;
			SchemaObject[] ends = so.getReferencedSchemaObjects();
			// An edge whose first end was not turned into an entity is skipped and gets no extent,
			// so removeHDMConstructs contracts it instead of deleting it.
			SchemaObject entity = (SchemaObject) entities.get(ends[0]);
			if (entity == null)
				continue;
			SchemaObject child = ends[ends.length - 1];
			String name = child.getValue();
			// This drops a prefix made of the owner node's value and "_": owner person with leaf
			// person_age gives the attribute name age, while a leaf named age is left as age.
			if (name.startsWith(ends[0].getValue() + "_"))
				name = name.substring(ends[0].getValue().length() + 1);
			Schema next = s.applyAddTransformation(target, new Object[] { entity, name }, so.getSchemeNamesString(true),
					null);
			SchemaObject attribute = Transformation.getTransformation(s, next).getSchemaObject(next);
			s = next;
			extents.put(so, attribute.getSchemeNamesString(true));
			// The leaf's extent keeps only the second component of each pair of the attribute's
			// extent: a pair {x,y} yields {y}.
			extents.put(child, "[{y}|{x,y}<-" + attribute.getSchemeNamesString(true) + "]");
		}
		return removeHDMConstructs(s);
	}
}
