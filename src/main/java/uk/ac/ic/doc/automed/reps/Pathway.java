package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
		// Copied so later changes to the caller's array do not alter the pathway.
		return new Pathway((Schema[]) schemas.clone());
	}

	/** The pathway with the fewest transformations from one schema to another. */
	public static Pathway findShortestPathway(Schema from, Schema to) throws IntegrityException, NotFoundException {
		// A null path means no pathway was found.
		Schema[] path = new DefaultPathwayFinder().findShortestPath(from, to);
		if (path == null)
			throw new NotFoundException("No pathway from schema " + from.getName() + " to " + to.getName());
		return new Pathway(path);
	}

	/**
	 * Every pathway from one schema to another that passes no schema twice, each as the Schema[]
	 * of its schemas, the shortest first. (DefaultPathwayFinder.findAllPaths finds only one, but
	 * callers such as Merge take the second when the first does not suit them.)
	 */
	public static List findAllPathways(Schema from, Schema to) {
		List result = new ArrayList();
		List path = new ArrayList();
		path.add(from);
		walk(from, to, path, result);
		// Sorted by length only. Collections.sort is stable, so equal lengths keep the order the
		// walk found them in.
		Collections.sort(result, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Schema[]) a).length - ((Schema[]) b).length;
			}
		});
		return result;
	}

	private static void walk(Schema s, Schema to, List path, List result) {
		// Identity comparison: the target must be the same Schema object.
		if (s == to) {
			// A snapshot, since the list keeps changing as the walk backtracks.
			result.add(path.toArray(new Schema[path.size()]));
			return;
		}
		Transformation[] t = s.getTransformations();
		for (int i = 0; i < t.length; i++) {
			Schema o = t[i].getOtherSchema(s);
			// Skipping schemas already on the path keeps the walk from looping on cycles.
			if (path.contains(o))
				continue;
			path.add(o);
			walk(o, to, path, result);
			// Backtrack so the list again holds only the path to s.
			path.remove(path.size() - 1);
		}
	}

	public Schema get(int i) {
		return schemas[i];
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
		// n schemas give n-1 transformations: A -> B -> C gives two.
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
