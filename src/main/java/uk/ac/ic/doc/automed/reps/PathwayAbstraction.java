package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * A summary of a pathway from a public schema to a data-source schema that can be shipped
 * between peers: the start schema, the quality of the pathway and its transformations.
 */
public class PathwayAbstraction implements PersistentObject {
	private final String startSchema;
	private final String endSchema;
	private final float quality;
	private final List transformations;
	/** The names of the schemas the pathway passes through, as Pathway.toString gives them. */
	private final String path;

	private PathwayAbstraction(String path, String startSchema, String endSchema, float quality, List transformations) {
		this.path = path;
		this.startSchema = startSchema;
		this.endSchema = endSchema;
		this.quality = quality;
		this.transformations = transformations;
	}

	/** The abstractions of the pathways found from one schema to another. */
	public static List findAllPathways(Schema from, Schema to) {
		List result = new ArrayList();
		List pathways = Pathway.findAllPathways(from, to);
		for (int i = 0; i < pathways.size(); i++) {
			Pathway p = Pathway.createPathway((Schema[]) pathways.get(i));
			List ts = new ArrayList();
			try {
				Transformation[] t = p.getTransformations();
				for (int j = 0; j < t.length; j++)
					ts.add(TransformationAbstraction.of(t[j]));
			} catch (Exception e) {
				throw new InconsistentException("Unable to read pathway " + p, e);
			}
			// the fewer the steps, the better the pathway
			result.add(new PathwayAbstraction(p.toString(), from.getName(), to.getName(), 1.0f / (1 + ts.size()), ts));
		}
		return result;
	}

	/** Keyed by its path, so that the pathways between the same two schemas keep apart. */
	public PersistentKey getKey() {
		return new PersistentKey(path, PathwayAbstraction.class);
	}

	public Map getPersistentAttributes() {
		Map result = new HashMap();
		result.put("start_schema", startSchema);
		result.put("end_schema", endSchema);
		result.put("quality", new Float(quality));
		result.put("transformations", transformations);
		return result;
	}
}
