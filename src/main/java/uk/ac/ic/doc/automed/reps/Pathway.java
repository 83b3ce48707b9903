package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.pathway.DefaultPathwayFinder;

/**
 * A chain of schemas, each joined to the next by a transformation.
 */
public class Pathway {
	private final Schema[] schemas;

	private Pathway(Schema[] schemas) {
		this.schemas = schemas;
	}

	public static Pathway createPathway(Schema[] schemas) {
		return new Pathway((Schema[]) schemas.clone());
	}

	/** The pathway with the fewest transformations from one schema to another. */
	public static Pathway findShortestPathway(Schema from, Schema to) throws IntegrityException, NotFoundException {
		Schema[] path = new DefaultPathwayFinder().findShortestPath(from, to);
		if (path == null)
			throw new NotFoundException("No pathway from schema " + from.getName() + " to " + to.getName());
		return new Pathway(path);
	}

	/** The pathways found from one schema to another, each as the Schema[] of its schemas. */
	public static List findAllPathways(Schema from, Schema to) {
		List paths = new DefaultPathwayFinder().findAllPaths(from, to);
		List result = new ArrayList();
		for (int i = 0; i < paths.size(); i++)
			result.add(((Pathway) paths.get(i)).getSchemas());
		return result;
	}

	public Schema get(int i) {
		return schemas[i];
	}

	public int size() {
		return schemas.length;
	}

	public Schema getFirstSchema() {
		return schemas[0];
	}

	public Schema getLastSchema() {
		return schemas[schemas.length - 1];
	}

	public Schema[] getSchemas() {
		return (Schema[]) schemas.clone();
	}

	/** The transformation between each schema and the next. */
	public Transformation[] getTransformations() throws IntegrityException, NotFoundException {
		Transformation[] result = new Transformation[schemas.length - 1];
		for (int i = 0; i < result.length; i++)
			result[i] = Transformation.getTransformation(schemas[i], schemas[i + 1]);
		return result;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < schemas.length; i++)
			sb.append(i > 0 ? " -> " : "").append(schemas[i].getName());
		return sb.toString();
	}
}
