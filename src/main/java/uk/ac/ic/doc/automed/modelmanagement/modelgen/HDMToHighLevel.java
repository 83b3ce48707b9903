package uk.ac.ic.doc.automed.modelmanagement.modelgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.TransformModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * Base of the generators of a high-level schema from an HDM schema. A generator adds the
 * high-level objects, recording for each HDM object its extent over them in <code>extents</code>;
 * {@link #removeHDMConstructs} then removes the HDM objects with those extents.
 */
public abstract class HDMToHighLevel {

	protected Schema sourceSchema;
	protected int features;
	/** The HDM constructs. */
	protected Construct node, edge, cons;
	/** HDM SchemaObject -> its extent (IQL text) over the generated objects. */
	protected Map extents = new HashMap();
	/** Type hierarchy of the target model. */
	protected TypeHierarchy hlth;
	private List hdmObjects = new ArrayList();

	protected HDMToHighLevel(Schema sourceSchema, int features) throws NotFoundException {
		this.sourceSchema = sourceSchema;
		this.features = features;
		Model hdm = Model.getModel("hdm");
		node = hdm.getConstruct("node");
		edge = hdm.getConstruct("edge");
		cons = hdm.getConstruct("constraint");
	}

	public abstract Schema execute(TransformModel tm) throws AutoMedException;

	/** Records the HDM objects of the source schema (the ones removeHDMConstructs removes). */
	protected void addHDMObjectsToHashTables() {
		// The list is rebuilt from sourceSchema, not from the schema being transformed, so it
		// holds exactly the HDM objects the generator started with.
		hdmObjects = new ArrayList();
		SchemaObject[] sos = sourceSchema.getSchemaObjects();
		for (int i = 0; i < sos.length; i++) {
			Construct c = sos[i].getConstruct();
			if (c.equals(node) || c.equals(edge) || c.equals(cons))
				hdmObjects.add(sos[i]);
		}
	}

	/**
	 * Removes the HDM objects from s, constraints first, then edges, then nodes: deleted with
	 * their recorded extent, contracted when they have none.
	 */
	protected Schema removeHDMConstructs(Schema s) throws AutoMedException {
		// This covers generators that call removeHDMConstructs without recording the objects
		// first.
		if (hdmObjects.isEmpty())
			addHDMObjectsToHashTables();
		// Constraints refer to edges and nodes, and edges refer to nodes. Removing the objects
		// that refer first means nothing still points at an object when that object is removed.
		Construct[] order = { cons, edge, node };
		for (int k = 0; k < order.length; k++)
			for (int i = 0; i < hdmObjects.size(); i++) {
				SchemaObject so = (SchemaObject) hdmObjects.get(i);
				// Objects already gone from s, for example through an earlier removal, are
				// skipped.
				if (!so.getConstruct().equals(order[k]) || !s.contains(so))
					continue;
				String extent = (String) extents.get(so);
				// An object with no recorded extent is contracted. One with an extent is deleted
				// using that extent as its query.
				s = extent == null ? s.applyContractTransformation(so, null, null) : s.applyDeleteTransformation(so,
						extent, null);
			}
		return s;
	}
}
