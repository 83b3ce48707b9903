/*
 * Defines a modelling language for OWL ontologies through the AutoMed Model API, as a named model
 * plus a set of typed constructs. The constructor only records the base name, and the model is
 * built when createModel runs, or createAutoMedModel, which delegates to it. createModel first
 * retracts any model already stored under the same name. It then creates constructs in dependency
 * order: class and literal, a combined class-or-literal construct, properties, and then
 * relationship constructs that reference them and carry textual constraint definitions. The
 * construct fields stay null until createModel has run.
 */
package uk.ac.evmerel.dcs.automed.modelmanagement;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * ModelDef implementation for the OWLDL modelling language.
 *
 */
public class OWLDLModelDef extends ModelDef {

	/** The name of the OWLDL modelling language. */
	public static final String OWL_MODEL_NAME = "owllite";

	/** Name of the construct owl_class. */
	public static final String OWL_MODEL_CLASS = "owl_class";

	/** Name of the construct rdf_property. */
	public static final String OWL_MODEL_PROPERTY = "rdf_property";

	/** Name of the construct owl_Thing. */
	public static final String OWL_MODEL_OWLTHING = "owl_Thing";

	/** Name of the construct rdfs_subclassof. */
	public static final String OWL_MODEL_SUBCLASS = "rdfs_subclassof";

	/** Name of the construct rdfs_subpropertyof. */
	public static final String OWL_MODEL_SUBPROPERTY = "rdfs_subpropertyof";

	/** Name of the construct rdfs_domain. */
	public static final String OWL_MODEL_DOMAIN = "rdfs_domain";

	/** Name of the construct rdfs_range. */
	public static final String OWL_MODEL_RANGE = "rdfs_range";

	/** Name of the construct individual. */
	public static final String OWL_MODEL_INDIVIDUAL = "individual";

	/** Name of the construct owl_sameclassas. */
	public static final String OWL_MODEL_SAMECLASSAS = "owl_sameclassas";

	/** Name of the construct owl_samepropertyas. */
	public static final String OWL_MODEL_SAMEPROPERTYAS = "owl_samepropertyas";

	/** Name of the construct sameindividualas. */
	public static final String OWL_MODEL_SAMEINDIVIDUALAS = "sameindividualas";

	/**
	 * Name of the construct differentindividualas.
	 */
	public static final String OWL_MODEL_DIFFERENTINDIVIDUALAS = "differentindividualas";
	
	/** Name of the construct owl_inverseof. */
	public static final String OWL_MODEL_INVERSEOF = "owl_inverseof";

	/** Name of the construct owl_transitive. */
	public static final String OWL_MODEL_TRANSITIVE = "owl_transitive";

	/** Name of the construct owl_symmetric. */
	public static final String OWL_MODEL_SYMMETRIC = "owl_symmetric";

	/** Name of the construct owl_functional. */
	public static final String OWL_MODEL_FUNCTIONAL = "owl_functional";

	/** Name of the construct owl_unambiguous. */
	public static final String OWL_MODEL_UNAMBIGUOUS = "owl_unambiguous";

	/** Name of the construct owl_allvaluesfrom. */
	public static final String OWL_MODEL_ALLVALUESFROM = "owl_allvaluesfrom";

	/** Name of the construct owl_somevaluesfrom. */
	public static final String OWL_MODEL_SOMEVALUESFROM = "owl_somevaluesfrom";

	/** Name of construct owl_minCardinality. */
	public static final String OWL_MODEL_MINCARDINALITY = "owl_mincardinality";
	/** Name of construct owl_maxCardinality. */
	public static final String OWL_MODEL_MAXCARDINALITY = "owl_maxcardinality";

	/** Name of construct owl_Cardinality. */
	public static final String OWL_MODEL_CARDINALITY = "owl_cardinality";

	/** Name of construct xsd_datatype. */
	public static final String OWL_MODEL_DATATYPE = "xsd_datatype";

	/** Name of import construct. */
	public static final String OWL_MODEL_IMPORTS = "owl_imports";

	/** Name of construct owl_literal. */
	public static final String OWL_MODEL_LITERAL = "owl_literal";

	/** Name of the construct owl_classorliteral. */
	public static final String OWL_MODEL_CLASSORLITERAL = "owl_classorliteral";

	/**
	 * The model built by createModel; null until that method runs, and replaced each time it runs.
	 */
	private Model owl;

	/**
	 * Construct handles filled in by createModel in the order it creates them; later constructs
	 * are linked to earlier ones by passing these objects to addReferenceScheme, so the objects,
	 * not just their names, tie the model together.
	 */
	private Construct owl_class;

	private Construct owl_property;

	private Construct owl_subclass;

	private Construct owl_subproperty;

	private Construct owl_domain;

	private Construct owl_range;

	private Construct owl_individual;

	private Construct owl_sameclassas;

	private Construct owl_samepropertyas;

	private Construct owl_sameindividualas;

	private Construct owl_differentindividualas;

	private Construct owl_inverseof;

	private Construct owl_transitive;

	private Construct owl_symmetric;

	private Construct owl_functional;

	private Construct owl_unambiguous;

	private Construct owl_allvaluesfrom;

	private Construct owl_somevaluesfrom;

	private Construct owl_mincardinality;

	private Construct owl_maxcardinality;

	private Construct owl_cardinality;

	private Construct owl_datatype;

	private Construct owl_imports;

	private Construct owl_literal;

	/** Zero-argument constructor. */
	public OWLDLModelDef() {
		// createModel uses this same constant to find, retract and recreate the model, so the base
		// name and the stored model name stay identical.
		setModelBaseName(OWL_MODEL_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getFeatureNames() {
		// Returns the inherited field named empty as the feature name list; no array is built
		// here.
		return empty;
	}

	/**
	 * This method creates the OWL Lite model definition, replacing any
	 * existing model of the same name.
	 * 
	 * @throws InconsistentException if an error occurs during the creation of 
	 *                               the model.
	 */
	@Override
	public void createModel() throws InconsistentException {
		try {
			// Retracting first means a rerun rebuilds the language from scratch instead of
			// clashing with the stored definition; the notice goes to standard output.
			if (Model.exists(OWL_MODEL_NAME)) {
				System.out.println("Removed old OWLLite modelling language");
				Model.getModel(OWL_MODEL_NAME).retract();
			}
			owl = Model.createModel(OWL_MODEL_NAME);

			// Class and literal are created before anything else because every later construct
			// refers to one of them, directly or through classOrLiteral.
			owl_class = owl.createConstruct(OWL_MODEL_CLASS, 1, true);
			owl_class.addNodeNameScheme(1, 1, true);

			owl_literal = owl.createConstruct(OWL_MODEL_LITERAL, 1, true);
			owl_literal.addNodeNameScheme(1, 1, true);

			// Kept only as a local: it is reached through the reference schemes of rdf_property
			// and rdfs_range, letting their second end point at either a class or a literal.
			Construct classOrLiteral = owl.createConstruct(
					OWL_MODEL_CLASSORLITERAL, 5, false);
			classOrLiteral.addReferenceScheme(owl_class, true);
			classOrLiteral.addReferenceScheme(owl_literal, true);

			// A property carries an edge name and references a class first, then a
			// class-or-literal, so its first end is always a class.
			owl_property = owl.createConstruct(OWL_MODEL_PROPERTY, 3, true);
			owl_property.addEdgeNameScheme(true);
			owl_property.addReferenceScheme(owl_class, true);
			owl_property.addReferenceScheme(classOrLiteral, true);

			owl_subclass = owl.createConstruct(OWL_MODEL_SUBCLASS, 4, true);
			owl_subclass.addLabelScheme(true);
			owl_subclass.addReferenceScheme(owl_class, true);
			owl_subclass.addReferenceScheme(owl_class, true);
			// The difference constraint below requires every member of the first class to occur in
			// the second, which makes the first reference the subclass; c1 = [a,b] with c2 =
			// [a,b,c] gives [] and holds, while adding d to c1 leaves [d] and breaks it.
			owl_subclass
					.setConstraintDefinition("subclass_card_const",
							"makeCard2(<<rdfs:subClassOf,owl:c1,owl:c2>>,1:N,1:N)");
			owl_subclass
					.setConstraintDefinition("subclass_def_constraint",
							"(<<owl:c1>> -- <<owl:c2>>) = []");

			// Do I need to give the datatype ??
			owl_subproperty = owl
					.createConstruct(OWL_MODEL_SUBPROPERTY, 4, true);
			// Same pattern as rdfs_subclassof but over two property references, so every pair in
			// p1 must also occur in p2.
			owl_subproperty.addLabelScheme(true);
			owl_subproperty.addReferenceScheme(owl_property, true);
			owl_subproperty.addReferenceScheme(owl_property, true);
			owl_subproperty
					.setConstraintDefinition("subproperty_card_const",
							"makeCard2(<<rdfs:subPropertyOf,owl:p1,owl:p2>>,1:N,1:N)");
			owl_subproperty
					.setConstraintDefinition("subproperty_def_constraint",
							"(<<owl:p1>> -- <<owl:p2>>) = []");

			// Domain links a property to a class; its definitional constraint keeps only pairs
			// whose class and property are members of the referenced extents, and requires none of
			// them to be missing from the bag it is compared against.
			owl_domain = owl.createConstruct(OWL_MODEL_DOMAIN, 4, true);
			owl_domain.addLabelScheme(true);
			owl_domain.addReferenceScheme(owl_property, true);
			owl_domain.addReferenceScheme(owl_class, true);
			owl_domain
					.setConstraintDefinition("domain_card_const",
							"makeCard2(<<rdfs:Domain,owl:c1,owl:p1>>,1:N,1:N)");
			owl_domain
					.setConstraintDefinition("domain_def_const",
							"([{c,p}|{c,p}<-<<rdfs:Domain,owl:c1,owl:p1>>; "
									+ "(member <<owl:c1>> c) and (member <<owl:p1>> p)] -- <<\ufffddomain\ufffd,owl:c1,owl:p1>>) = []");

			// Range mirrors rdfs_domain but references classOrLiteral, so a range may name either
			// a class or a literal.
			owl_range = owl.createConstruct(OWL_MODEL_RANGE, 4, true);
			owl_range.addLabelScheme(true);
			owl_range.addReferenceScheme(owl_property, true);
			owl_range.addReferenceScheme(classOrLiteral, true);
			owl_range.setConstraintDefinition("range_card_const",
					"makeCard2(<<rdfs:Range,owl:c1,owl:p1>>,1:N,1:N)");
			owl_range.setConstraintDefinition("range_def_const",
					"([{p,c}|{p,c}<-<<rdfs:Range,owl:c1,owl:p1>>; (member <<owl:p1>> p) and (member <<owl:c1>> c)] -- "
							+ "\t\t\t\t\t\t\t\t\t  <<\ufffdrange\ufffd,owl:c1,owl:p1>>) = []");

			owl_sameclassas = owl.createConstruct(OWL_MODEL_SAMECLASSAS, 4,
					true);
			owl_sameclassas.addLabelScheme(true);
			owl_sameclassas.addReferenceScheme(owl_class, true);
			owl_sameclassas.addReferenceScheme(owl_class, true);
			// Together with the two difference constraints that follow, checking both directions
			// forces the two class extents to hold the same members; one direction alone would
			// only state a subclass relation.
			owl_sameclassas
					.setConstraintDefinition("sameclassas_card_const",
							"makeCard2(<<rdfs:sameClassAs,owl:c1,owl:c2>>,1:N,1:N)");
			owl_sameclassas
					.setConstraintDefinition("sameclassas_def_constraint",
							"(<<owl:c1>> -- <<owl:c2>>) = []");
			owl_sameclassas.setConstraintDefinition("sameclassas_def2_constraint",
					"(<<owl:c2>> -- <<owl:c1>>) = []");

			// Uses the same two-way difference as owl_sameclassas, applied to property extents.
			owl_samepropertyas = owl.createConstruct(OWL_MODEL_SAMEPROPERTYAS,
					4, true);
			owl_samepropertyas.addLabelScheme(true);
			owl_samepropertyas.addReferenceScheme(owl_property, true);
			owl_samepropertyas.addReferenceScheme(owl_property, true);
			owl_samepropertyas
					.setConstraintDefinition("samepropertyas_card_const",
							"makeCard2(<<rdfs:samePrepertyAs,owl:p1,owl:p2>>, 1:N, 1:N)");

			owl_samepropertyas.setConstraintDefinition(
					"(sameProperty_def_constraint",
					"(<<owl:p1>>--<<owl:p2>>) = []");
			owl_samepropertyas.setConstraintDefinition(
					"(sameProperty_def2_constraint",
					"(<<owl:p2>>--<<owl:p1>>) = []");

			owl_inverseof = owl
					.createConstruct(OWL_MODEL_INVERSEOF, 4, true);
			owl_inverseof.addLabelScheme(true);
			owl_inverseof.addReferenceScheme(owl_property, true);
			owl_inverseof.addReferenceScheme(owl_property, true);
			owl_inverseof
					.setConstraintDefinition("inverseof_card_const",
							"makeCard2(<<inverseOf,owl:p1,owl:p2>>,1:N,1:N)");
			// Each constraint swaps the pairs of one property and subtracts them from the other;
			// p2 = [{x,y}] swaps to [{y,x}], so p1 must contain {y,x}, and the reverse check makes
			// the two properties exact mirrors.
			owl_inverseof
					.setConstraintDefinition("inverseof_def_constA",
							"(<<p1>> -- [{c2,c1}|{c1,c2}<-<<p2>>]) = []");
			owl_inverseof
					.setConstraintDefinition("inverseof_def_constB",
							"(<<p2>> -- [{c2,c1}|{c1,c2}<-<<p1>>]) = []");

			// This and the next five constructs share one layout: a label, a property reference
			// and two class references, with a three-place cardinality constraint whose first
			// position allows 0:N.
			owl_transitive = owl.createConstruct(OWL_MODEL_TRANSITIVE, 4, true);
			owl_transitive.addLabelScheme(true);
			owl_transitive.addReferenceScheme(owl_property, true);
			owl_transitive.addReferenceScheme(owl_class, true);
			owl_transitive.addReferenceScheme(owl_class, true);
			owl_transitive
					.setConstraintDefinition("transitive_card_const",
							"makeCard3(<<transitive,owl:p1,owl:c1,owl:c2>>,0:N,1:N,1:N)");
			// Requires every second component of p to appear also as a first component of p.
			owl_transitive.setConstraintDefinition("transitive_def_const",
					"([{c2}|{c1,c2}<-<<p>>] -- [{c1}|{c1,c2}<-<<p>>]) = []");

			owl_symmetric = owl.createConstruct(OWL_MODEL_SYMMETRIC, 4, true);
			owl_symmetric.addLabelScheme(true);
			owl_symmetric.addReferenceScheme(owl_property, true);
			owl_symmetric.addReferenceScheme(owl_class, true);
			owl_symmetric.addReferenceScheme(owl_class, true);
			owl_symmetric.setConstraintDefinition("owl_symmetric",
					"makeCard3(<<symmetric,owl:p1,owl:c1,owl:c2>>,0:N,1:N,1:N)");
			// Subtracting the swapped pairs from p leaves nothing only if each {c1,c2} has its
			// mirror {c2,c1}; p = [{x,y}] leaves [{x,y}] and fails until {y,x} is added.
			owl_symmetric.setConstraintDefinition("symmetric_def_const",
					"(<<p>>-- [{c2,c1}|{c1,c2}<-<<p>>]) = []");

			owl_functional = owl.createConstruct(OWL_MODEL_FUNCTIONAL, 4, true);
			owl_functional.addLabelScheme(true);
			owl_functional.addReferenceScheme(owl_property, true);
			owl_functional.addReferenceScheme(owl_class, true);
			owl_functional.addReferenceScheme(owl_class, true);
			// Differs from owl_transitive's bounds only in the second position, 1:1 instead of
			// 1:N; the definitional constraint requires every member of c1 to occur as a first
			// component of p.
			owl_functional.setConstraintDefinition("functional_card_const",
					"makeCard3(<<functional,owl:p1,owl:c1,owl:c2>>,0:N,1:1,1:N)");
			owl_functional.setConstraintDefinition("functional_def_const",
					"(<<c1>> -- [{c1}|{c1,c2}<-<<p>>]) = []");

			owl_unambiguous = owl.createConstruct(OWL_MODEL_UNAMBIGUOUS, 4,
					true);
			owl_unambiguous.addLabelScheme(true);
			owl_unambiguous.addReferenceScheme(owl_property, true);
			owl_unambiguous.addReferenceScheme(owl_class, true);
			owl_unambiguous.addReferenceScheme(owl_class, true);
			// Tightens both class positions to 1:1, compared with owl_functional's 1:1 and 1:N.
			owl_unambiguous
					.setConstraintDefinition("unambiguous_card_const",
							"makeCard3(<<unambiguous,owl:p1,owl:c1,owl:c2>>,0:N,1:1,1:1)");
			// is this def_const enough??

			// No c2 is paired with two different c1 in p.
			owl_unambiguous.setConstraintDefinition("unambiguous_def_constA",
					"[{c1,c3}|{c1,c2}<-<<p>>; {c3,c4}<-<<p>>; c2 = c4; c1 <> c3] = []");
			// Requires every c1 member to appear as a first component and every c2 member as a
			// second component of p, alongside constA's check on pairs.
			owl_unambiguous.setConstraintDefinition("unambiguous_def_constB",
					"(<<c1>> -- [{c1}|{c1,c2}<-<<p>>]) = [] and "
							+ "(<<c2>> -- [{c2}|{c1,c2}<-<<p>>]) = []");

			owl_allvaluesfrom = owl.createConstruct(OWL_MODEL_ALLVALUESFROM,
					4, true);
			owl_allvaluesfrom.addLabelScheme(true);
			owl_allvaluesfrom.addReferenceScheme(owl_property, true);
			owl_allvaluesfrom.addReferenceScheme(owl_class, true);
			owl_allvaluesfrom.addReferenceScheme(owl_class, true);
			owl_allvaluesfrom
					.setConstraintDefinition("allvaluesfrom_card_const",
							"makeCard3(<<allValueFrom,owl:p1,owl:c1,owl:c2>>,0:N,1:N,1:N)");
			// Requires every first component of p to be a member of c1.
			owl_allvaluesfrom.setConstraintDefinition("allvaluesfrom_def_const",
					"([{c1}|{c1, c2}<-<<p>>] -- <<c1>>) = []");

			owl_somevaluesfrom = owl.createConstruct(
					OWL_MODEL_SOMEVALUESFROM, 4, true);
			owl_somevaluesfrom.addLabelScheme(true);
			owl_somevaluesfrom.addReferenceScheme(owl_property, true);
			owl_somevaluesfrom.addReferenceScheme(owl_class, true);
			owl_somevaluesfrom.addReferenceScheme(owl_class, true);
			owl_somevaluesfrom
					.setConstraintDefinition("allvaluesfrom_card_const",
							"makeCard3(<<someValueFrom,owl:p1,owl:c1,owl:c2>>,0:N,1:N,1:N)");
			// Collects second components of p whose first component comes from c1 and which are
			// members of c2, and compares what remains after subtracting c2 with [].
			owl_somevaluesfrom
					.setConstraintDefinition(
							"somevaluesfrom_def_const",
							"([{c2}|{c1,c2}<-<<owl:p1>>; {c1}<-<<owl:c1>>; (member <<owl:c2>> c2)] -- <<owl:c2>>) == []");

			owl_mincardinality = owl.createConstruct(
					OWL_MODEL_MINCARDINALITY, 4, true);
			owl_mincardinality.addLabelScheme(true);
			// References owl_domain rather than a property, which is why rdfs_domain has to be
			// created before this construct.
			owl_mincardinality.addReferenceScheme(owl_domain, true);
			// How to include the restrictions on datatype for range??????
			owl_mincardinality.addReferenceScheme(owl_class, true);
			owl_mincardinality
					.setConstraintDefinition("minCardinality_card_const",
							"makeCard2(<<minCardinality, owl:domain,owl:class>>,1:1,0:N)");
			// how to add the Constraint between minCardinality and maxCardinality ??
			owl_maxcardinality = owl.createConstruct(
					OWL_MODEL_MAXCARDINALITY, 4, true);
			owl_maxcardinality.addLabelScheme(true);
			// maxCardinality and cardinality each reference a property and a class, with the same
			// 1:1 and 0:N bounds as minCardinality.
			owl_maxcardinality.addReferenceScheme(owl_property, true);
			owl_maxcardinality.addReferenceScheme(owl_class, true);
			owl_maxcardinality
					.setConstraintDefinition("maxCardinality_card_const",
							"makeCard2(<<maxCardinality,owl:domain,owl:class>>,1:1,0:N)");

			owl_cardinality = owl.createConstruct(OWL_MODEL_CARDINALITY, 4,
					true);
			owl_cardinality.addLabelScheme(true);
			owl_cardinality.addReferenceScheme(owl_property, true);
			owl_cardinality.addReferenceScheme(owl_class, true);
			owl_cardinality
					.setConstraintDefinition("cardinality_card_const",
							"makeCard2(<<cardinality,owl:domain,owl:class>>,1:1,0:N)");
		} catch (Exception e) {
			// Any failure, including one from retract or a constraint definition, surfaces as
			// InconsistentException with the original message text appended; construct fields
			// assigned before the failure keep their values.
			throw new InconsistentException(
					"Failed to create new OWL-Lite model " + e.getMessage());
		}

	}

	@Override
	public void createAutoMedModel() throws InconsistentException {
		// Delegates, so both entry points retract and rebuild the same model.
		createModel();
	}
}
