package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * Defines the "owldl" modelling language the OWL-DL wrapper fills: classes, anonymous classes and
 * literals; object and datatype properties; subclass, subproperty, inverse, equivalence,
 * disjointness and membership links; restrictions (some/all values, cardinalities) and the
 * boolean class operators. Feature 8 adds individuals, enumerations, has-value restrictions,
 * different-from links and property tuples; feature 4 adds XML Schema datatypes.
 */
public class ICOWLDLModelDef extends ModelDef {

	private final static String[] featureNames = { "restrictions as transformations", "literals",
			"datatypes", "individuals" };

	public static final String OWLDL_MODEL_NAME = "owldl";

	public ICOWLDLModelDef() {
		setModelBaseName(OWLDL_MODEL_NAME);
	}

	public String[] getFeatureNames() {
		return featureNames;
	}

	/**
	 * Nodal constructs have a name; properties are links &lt;&lt;name,domain,range,functional,...&gt;&gt;;
	 * every other construct is a constraint whose scheme is a symbol followed by the objects it
	 * relates (and, for cardinalities, the number).
	 */
	public void createModel() throws InconsistentException {
		try {
			// If the model already exists this returns without changes, so constructs for features
			// switched on afterwards are not added to it by this call.
			if (Model.exists(modelName))
				return;
			Model owl = Model.createModel(modelName);
			// The class construct comes first because every property and every constraint below
			// references it.
			Construct cls = nodal(owl, "class");
			nodal(owl, "anonclass");
			nodal(owl, "literal");

			// The scheme order is fixed: name, domain, range, then the flag labels. Objects built
			// for this construct must follow the same order.
			Construct objectProperty = owl.createConstruct("objectproperty", 3, true);
			objectProperty.addEdgeNameScheme(true);
			objectProperty.addReferenceScheme(cls);
			objectProperty.addReferenceScheme(cls);
			objectProperty.addLabelScheme(1, 1, false); // functional
			objectProperty.addLabelScheme(0, 3, false); // inverse functional, transitive, symmetric
			Construct datatypeProperty = owl.createConstruct("datatypeproperty", 3, true);
			datatypeProperty.addEdgeNameScheme(true);
			datatypeProperty.addReferenceScheme(cls);
			datatypeProperty.addReferenceScheme(cls);
			datatypeProperty.addLabelScheme(1, 1, false); // functional

			String[] links = { "subclassof", "subpropertyof", "inverseof", "equivalentproperty", "disjoint",
					"memberof", "complement" };
			// Each binary link is a symbol followed by exactly two class references.
			for (int i = 0; i < links.length; i++)
				constraint(owl, links[i], cls, 2, false);
			String[] nary = { "equivalentclass", "intersection", "union" };
			// A refs value of 0 gives one repeating reference, so these relate one or more classes
			// rather than a fixed number.
			for (int i = 0; i < nary.length; i++)
				constraint(owl, nary[i], cls, 0, false);
			String[] restrictions = { "somevaluesfrom", "allvaluesfrom" };
			// Restrictions relate three classes, so their scheme has four parts with the symbol.
			for (int i = 0; i < restrictions.length; i++)
				constraint(owl, restrictions[i], cls, 3, false);
			String[] cardinalities = { "cardinality", "mincardinality", "maxcardinality" };
			// Cardinalities are a symbol, two class references and the number as a trailing label:
			// four parts in all.
			for (int i = 0; i < cardinalities.length; i++)
				constraint(owl, cardinalities[i], cls, 2, true);

			// This tests bit value 8 of the feature mask, not the eighth name in featureNames. For
			// example, features 12 turns on both this block and bit 4 below.
			if (isFeatureInUse(8)) {
				nodal(owl, "individual");
				constraint(owl, "enumeration", cls, 0, false);
				constraint(owl, "hasvalue", cls, 2, true);
				constraint(owl, "differentfrom", cls, 2, false);
				constraint(owl, "propertytuple", cls, 3, false);
				constraint(owl, "datatypepropertytuple", cls, 2, true);
			}
			if (isFeatureInUse(4))
				nodal(owl, "datatype");
		} catch (Exception e) {
			// Any failure, including one raised by Model, is reported as an InconsistentException
			// that keeps the cause.
			throw new InconsistentException("Failed to create the " + modelName + " model", e);
		}
	}

	private static Construct nodal(Model owl, String name) {
		Construct c = owl.createConstruct(name, 1, true);
		c.addNodeNameScheme();
		return c;
	}

	/** A constraint: a symbol, refs objects (0: one or more) and, with value, a trailing name. */
	private static void constraint(Model owl, String name, Construct ref, int refs, boolean value) {
		// Class 4, which categoriseObjects in Operator files under constraints.
		Construct c = owl.createConstruct(name, 4, true);
		c.addLabelScheme();
		// With refs 0 the loop below does not run, so this repeating reference is the only one.
		if (refs == 0)
			c.addReferenceScheme(ref, 1, 0, true);
		for (int i = 0; i < refs; i++)
			c.addReferenceScheme(ref);
		if (value)
			c.addLabelScheme(1, 1, true);
	}

	public void createAutoMedModel() throws InconsistentException {
		// Both names refer to the same "owldl" model, so one definition serves both.
		createModel();
	}
}
