package uk.ac.evmerel.dcs.automed.evolution;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Operations on pathways given as arrays of transformations. Action codes: 1 add, 2 delete,
 * 3 rename, 4 extend, 5 contract, 6 ident; the action of a step is the one taken from its first
 * schema.
 */
public class EvolutionUtility {

	private static int action(Transformation t) {
		// The code is read from the step's first schema, so it is the action taken in the step's
		// own direction.
		return t.getActionFrom(t.getSchemas()[0]);
	}

	/** The object a step adds, removes or renames to, as "construct <<scheme>>". */
	private static String object(Transformation t) throws NotFoundException {
		Schema[] ss = t.getSchemas();
		int a = action(t);
		// Delete and contract (2, 5) have their object in the first schema; the other actions have
		// theirs in the second.
		SchemaObject so = t.getSchemaObject(a == 2 || a == 5 ? ss[0] : ss[1]);
		// A step without an object gives "", so two such steps compare as the same object.
		return so == null ? "" : so.getConstruct().getName() + " " + so.getSchemeNamesString();
	}

	private static Transformation[] toArray(List l) {
		return (Transformation[]) l.toArray(new Transformation[l.size()]);
	}

	/** The steps of p with that action, in order. */
	public static Transformation[] buildPathway(Transformation[] p, int action) throws EvolutionException {
		List result = new ArrayList();
		for (int i = 0; i < p.length; i++)
			if (action(p[i]) == action)
				result.add(p[i]);
		return toArray(result);
	}

	/** p without the steps at the given indices. */
	public static Transformation[] prunePathway(Transformation[] p, int[] indices) {
		List result = new ArrayList();
		for (int i = 0; i < p.length; i++) {
			boolean drop = false;
			// Duplicate or out-of-range indices have no effect.
			for (int k = 0; k < indices.length && !drop; k++)
				drop = indices[k] == i;
			if (!drop)
				result.add(p[i]);
		}
		return toArray(result);
	}

	/** p without the steps of that action. */
	public static Transformation[] prunePathway(Transformation[] p, int action) throws EvolutionException {
		List result = new ArrayList();
		for (int i = 0; i < p.length; i++)
			if (action(p[i]) != action)
				result.add(p[i]);
		return toArray(result);
	}

	/**
	 * True when b adds or extends the object that a deletes or contracts (same construct and
	 * scheme).
	 */
	public static boolean inverseMatch(Transformation a, Transformation b) throws EvolutionException {
		try {
			int aa = action(a), ab = action(b);
			// Only a removal in a matched against an addition in b is true; callers test both
			// orders to match either way round.
			return (aa == 2 || aa == 5) && (ab == 1 || ab == 4) && object(a).equals(object(b));
		} catch (NotFoundException e) {
			throw new EvolutionException("Cannot compare steps " + a + " and " + b + ": " + e.getMessage());
		}
	}

	/**
	 * The steps of a that b does not take. mode 1 (data source to union): a step also goes when b
	 * undoes it (b removes what a adds or the other way round); mode 2 (union to derived): only
	 * the steps b takes too go, i.e. their common part.
	 */
	public static Transformation[] Pathwaydifference2(Transformation[] a, Transformation[] b, int mode)
			throws EvolutionException {
		List result = new ArrayList();
		try {
			for (int i = 0; i < a.length; i++) {
				boolean drop = false;
				for (int j = 0; j < b.length && !drop; j++) {
					// A step of a goes when b has a step with the same action on the same object.
					// Any mode other than 1 behaves as mode 2.
					drop = action(a[i]) == action(b[j]) && object(a[i]).equals(object(b[j]));
					// In mode 1 a step also goes when it and a step of b undo each other, e.g.
					// delete <<p>> against add <<p>>.
					if (mode == 1)
						drop |= inverseMatch(a[i], b[j]) || inverseMatch(b[j], a[i]);
				}
				if (!drop)
					result.add(a[i]);
			}
		} catch (NotFoundException e) {
			throw new EvolutionException("Cannot compare the pathways: " + e.getMessage());
		}
		return toArray(result);
	}

	/** A scheme of one schema's object with its references found by scheme in schema s. */
	public static Object[] mapScheme(SchemaObject so, Schema s) throws NotFoundException {
		// Schema-object entries are replaced in the returned array by s's object with the same
		// scheme, so the step can be taken on s. Other entries are kept.
		Object[] scheme = so.getSchemeDefinition();
		for (int i = 0; i < scheme.length; i++)
			if (scheme[i] instanceof SchemaObject)
				scheme[i] = s.getSchemaObject(((SchemaObject) scheme[i]).getSchemeNamesString());
		return scheme;
	}

	/**
	 * Takes the steps of p again from schema start, the objects found by their schemes; returns
	 * the last schema.
	 */
	public static Schema applyPathway(Transformation[] p, Schema start) throws EvolutionException {
		Schema s = start;
		for (int i = 0; i < p.length; i++) {
			try {
				Schema[] ss = p[i].getSchemas();
				int a = action(p[i]);
				// A rename reads its old object from the first schema; its new scheme comes from
				// the second.
				SchemaObject so = p[i].getSchemaObject(a == 2 || a == 5 || a == 3 ? ss[0] : ss[1]);
				switch (a) {
				case 1:
					// The step's own objects belong to its original schemas, so their references
					// are looked up in s by scheme.
					s = s.applyAddTransformation(so.getConstruct(), mapScheme(so, s), p[i].getFunction(), null);
					break;
				case 4:
					s = s.applyExtendTransformation(so.getConstruct(), mapScheme(so, s), p[i].getFunction(), null);
					break;
				case 2:
					// The object to remove is the one s holds under the same scheme.
					s = s.applyDeleteTransformation(s.getSchemaObject(so.getSchemeNamesString()), p[i].getFunction(), null);
					break;
				case 5:
					s = s.applyContractTransformation(s.getSchemaObject(so.getSchemeNamesString()), p[i].getFunction(), null);
					break;
				case 3:
					s = s.applyRenameTransformation(s.getSchemaObject(so.getSchemeNamesString()),
							mapScheme(p[i].getSchemaObject(ss[1]), s));
					break;
				// Ident (6) and any other code leave s unchanged.
				default:
					break;
				}
			} catch (AutoMedException e) {
				// The first failing step ends the run, with the step and the schema reached so far
				// named in the message.
				throw new EvolutionException("Cannot apply step " + p[i] + " to schema " + s.getName() + ": " + e.getMessage());
			}
		}
		return s;
	}

	/** Removes the steps of p from the repository. */
	public static void deletePathway(Transformation[] p) {
		// Steps are retracted in pathway order, and no failure is reported.
		for (int i = 0; i < p.length; i++)
			p[i].retract();
	}
}
