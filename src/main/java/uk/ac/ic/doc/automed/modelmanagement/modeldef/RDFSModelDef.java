/*
 * Defines the RDFS modelling language. createModel builds a model named rdfs with constructs for
 * classes, literals, a class-or-literal union, properties, and subclass and subproperty links,
 * then adds a small type hierarchy, and it keeps each created object in a field. Constructs are
 * created in dependency order because each reference scheme is given a construct object that
 * already exists. createAutoMedModel only delegates to createModel.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDFSClassVertex;
import uk.ac.ic.doc.automed.editor.drawables.DrawRDFSSubClassArc;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

public class RDFSModelDef extends ModelDef {

	/**
	 * getFeatureNames hands out this array itself rather than a copy, so every instance shares it.
	 */
	private final static String[] featureNames = { "aggregation" };

	public static final String RDFS_MODEL_NAME = "rdfs";
	public static final String RDFS_MODEL_CLASS = "rdfsClass";
	public static final String RDFS_MODEL_PROPERTY = "rdfsProperty";

	public static final String RDFS_MODEL_SUBCLASSOF = "rdfsSubClassOf";
	public static final String RDFS_MODEL_SUBPROPERTYOF = "rdfsSubPropertyOf";

	public static final Color RDFS_MODEL_COLOUR = Color.CYAN;

	public static final String RDFS_MODEL_RANGE = "range";
	public static final String RDFS_MODEL_DOMAIN = "domain";

	public static final String RDFS_MODEL_LITERAL = "literal";
	public static final String RDFS_MODEL_CLASSORLITERAL = "rdfs_classorliteral";

	private Model rdfs; // Model
	/**
	 * These stay null until createModel runs and are overwritten each time it runs again.
	 */
	private Construct rdfsClass, property, subClassOf, subPropertyOf, range,
			domain, literal; // Constructs

	public RDFSModelDef() {
		setModelBaseName(RDFS_MODEL_NAME);
	}

	public String[] getFeatureNames() {
		return featureNames;
	}

	public void createModel() throws InconsistentException {
		try {
			rdfs = Model.createModel(RDFS_MODEL_NAME);
			rdfs.setBackgroundColor(RDFS_MODEL_COLOUR);

			rdfsClass = rdfs.createConstruct(RDFS_MODEL_CLASS, 1, true);
			rdfsClass.addNodeNameScheme(1, 1, true);
			rdfsClass
					.setVertexDrawable(DrawRDFSClassVertex.class.getName());

			literal = rdfs.createConstruct(RDFS_MODEL_LITERAL, 1, true);
			literal.addNodeNameScheme(1, 1, true);

			// Created after rdfsClass and literal because its two reference schemes take those
			// objects; property then uses it as its second reference, after rdfsClass.
			Construct classOrLiteral = rdfs.createConstruct(
					RDFS_MODEL_CLASSORLITERAL, 5, false);
			classOrLiteral.addReferenceScheme(rdfsClass, true);
			classOrLiteral.addReferenceScheme(literal, true);

			property = rdfs.createConstruct(RDFS_MODEL_PROPERTY, 3, true);
			property.addEdgeNameScheme(true);
			property.addReferenceScheme(rdfsClass);
			property.addReferenceScheme(classOrLiteral);
			property.setBackgroundColor(Color.yellow);

			property.addConstraintScheme(1, 1, false);

			// Each cardinality name pairs two bounds joined by ';', and its definition is built
			// from tokens indexed 0 for the first half and 1 for the second: a lower bound of 1
			// adds M and an upper bound of 1 adds U, with U written first. For example 0:1;1:N
			// gives U,0;M,1, and 0:N;0:N gives the empty definition. Unlike the others, key also
			// carries R,0.
			property.setConstraintDefinition("key", "U,0;M,0;R,0;M,1");
			property.setConstraintDefinition("1:1;1:1", "U,0;M,0;U,1;M,1");
			property.setConstraintDefinition("1:N;1:1", "M,0;U,1;M,1");
			property.setConstraintDefinition("0:1;1:1", "U,0;U,1;M,1");
			property.setConstraintDefinition("0:N;1:1", "U,1;M,1");
			property.setConstraintDefinition("1:1;1:N", "U,0;M,0;M,1");
			property.setConstraintDefinition("1:1;0:1", "U,0;M,0;U,1");

			property.setConstraintDefinition("1:1;0:N", "U,0;M,0");
			property.setConstraintDefinition("1:N;1:N", "M,0;M,1");
			property.setConstraintDefinition("1:N;0:1", "M,0;U,1");

			property.setConstraintDefinition("1:N;0:N", "M,0");
			property.setConstraintDefinition("0:1;1:N", "U,0;M,1");

			property.setConstraintDefinition("0:1;0:1", "U,0;U,1");
			property.setConstraintDefinition("0:1;0:N", "U,0");
			property.setConstraintDefinition("0:N;1:N", "M,1");
			property.setConstraintDefinition("0:N;0:1", "U,1");
			property.setConstraintDefinition("0:N;0:N", "");

			// subClassOf and subPropertyOf have the same shape: a label, then two references to
			// one construct (rdfsClass or property), and an I,0,1 definition stored under the
			// construct's own name.
			subClassOf = rdfs.createConstruct(RDFS_MODEL_SUBCLASSOF, 4, true);
			subClassOf.addLabelScheme();
			subClassOf.addReferenceScheme(rdfsClass);
			subClassOf.addReferenceScheme(rdfsClass);

			subClassOf.setConstraintDefinition(RDFS_MODEL_SUBCLASSOF,
					"I,0,1");

			subClassOf
					.setArcDrawable(DrawRDFSSubClassArc.class.getName());

			subPropertyOf = rdfs.createConstruct(RDFS_MODEL_SUBPROPERTYOF,
					4, true);
			subPropertyOf.addLabelScheme();
			subPropertyOf.addReferenceScheme(property);
			subPropertyOf.addReferenceScheme(property);

			subPropertyOf.setConstraintDefinition(
					RDFS_MODEL_SUBPROPERTYOF, "I,0,1");

			// Both link constructs share the subclass arc drawable.
			subPropertyOf
					.setArcDrawable(DrawRDFSSubClassArc.class.getName());

			// Each type names a parent added on an earlier line, with anyType as the root; float
			// is registered as a child of integer, not of anyType.
			TypeHierarchy rdfsTH = rdfs.getTypeHierarchy();

			rdfsTH.addTypeToHierarchy("anyType", null, "anyHdmType");

			rdfsTH.addTypeToHierarchy("boolean", "anyType", "boolean");

			rdfsTH.addTypeToHierarchy("string", "anyType", "string");

			rdfsTH.addTypeToHierarchy("integer", "anyType", "integer");

			rdfsTH.addTypeToHierarchy("float", "integer", "float");

		} catch (Exception e) {
			// The stack trace is printed here because the exception thrown below keeps only the
			// message and not the original cause.
			e.printStackTrace();
			throw new InconsistentException("Failed to create new RDFS model "
					+ e.getMessage());
		}
	}

	/**
	 * Has the same effect as createModel; no separate AutoMed model is built for RDFS.
	 */
	public void createAutoMedModel() throws InconsistentException {
		createModel();
	}

}
