/*
 * Creates the xmlschema model in the repository only when no model of that name exists yet. It
 * defines a root element, complex elements whose parent is the root or another complex element,
 * simple elements and attributes under complex elements, and keys over a complex element and an
 * attribute. Feature bit 1 adds key references between two attributes and choices between two
 * complex elements. Last, the XML Schema datatypes are placed in the model's type hierarchy.
 * createAutoMedModel only delegates here.
 */
package uk.ac.ic.doc.automed.modelmanagement.modeldef;

import java.awt.Color;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * Defines the "xmlschema" modelling language: a root element, complex elements nested under it,
 * simple elements and attributes of complex elements, and keys; with feature 1 also key
 * references and choices.
 */
public class XMLSchemaModelDef extends ModelDef {

	private final static String[] featureNames = { "keyrefs and choices" };

	public static final String XMLSCHEMA_MODEL_NAME = "xmlschema";
	public static final Color XML_COLOUR = new Color(0.9f, 0.7f, 0.4f, 0.5f);

	public XMLSchemaModelDef() {
		setModelBaseName(XMLSCHEMA_MODEL_NAME);
	}

	public String[] getFeatureNames() {
		return featureNames;
	}

	/**
	 * complexElement &lt;&lt;parent,name,minOccurs..maxOccurs&gt;&gt;, simpleElement
	 * &lt;&lt;parent,name,type,minOccurs..maxOccurs&gt;&gt;, attribute
	 * &lt;&lt;element,name,type,required&gt;&gt;, key &lt;&lt;name,element,attribute&gt;&gt;;
	 * a parent is the root element or a complex element.
	 */
	public void createModel() throws InconsistentException {
		try {
			// The early return makes repeated calls harmless, but a model created while feature 1
			// was off keeps lacking keyref and choice, because modelName never depends on the
			// features.
			if (Model.exists(modelName))
				return;
			Model xs = Model.createModel(modelName);
			xs.setBackgroundColor(XML_COLOUR);

			Construct rootElement = xs.createConstruct("rootElement", 1, true);
			rootElement.addNodeNameScheme();

			Construct complexElement = xs.createConstruct("complexElement", 2, true);
			// complexElement must exist before parentElement can reference it, and parentElement
			// must exist before complexElement gets its reference scheme at the next step; this
			// order lets the two constructs refer to each other.
			Construct parentElement = xs.createConstruct("parentElement", 5, false);
			parentElement.addReferenceScheme(rootElement, true);
			parentElement.addReferenceScheme(complexElement, true);
			complexElement.addReferenceScheme(parentElement);
			complexElement.addNodeNameScheme();
			complexElement.addLabelScheme(false);

			Construct simpleElement = xs.createConstruct("simpleElement", 2, true);
			simpleElement.addReferenceScheme(complexElement);
			simpleElement.addNodeNameScheme();
			simpleElement.addLabelScheme(false);
			simpleElement.addLabelScheme(false);

			Construct attribute = xs.createConstruct("attribute", 2, true);
			attribute.addReferenceScheme(complexElement);
			attribute.addNodeNameScheme();
			attribute.addLabelScheme(false);
			attribute.addLabelScheme(false);

			Construct key = xs.createConstruct("key", 4, true);
			key.addLabelScheme();
			key.addReferenceScheme(complexElement);
			key.addReferenceScheme(attribute);
			key.setConstraintDefinition("key", "U,1;M,1");

			// isFeatureInUse masks the bits, so any features value with the lowest bit set turns
			// this on, e.g. 1, 3 or 5.
			if (isFeatureInUse(1)) {
				Construct keyref = xs.createConstruct("keyref", 4, true);
				keyref.addLabelScheme();
				keyref.addReferenceScheme(attribute);
				keyref.addReferenceScheme(attribute);
				keyref.setConstraintDefinition("keyref", "I,1,2");

				Construct choice = xs.createConstruct("choice", 4, true);
				choice.addLabelScheme();
				choice.addReferenceScheme(complexElement);
				choice.addReferenceScheme(complexElement);
			}

			// The types form a hierarchy of two levels: anyType has no parent, and string,
			// boolean, integer, float and date are each a direct child of it.
			TypeHierarchy th = xs.getTypeHierarchy();
			th.addTypeToHierarchy("anyType", null, "anyHdmType");
			th.addTypeToHierarchy("string", "anyType", "string");
			th.addTypeToHierarchy("boolean", "anyType", "boolean");
			th.addTypeToHierarchy("integer", "anyType", "integer");
			th.addTypeToHierarchy("float", "anyType", "float");
			th.addTypeToHierarchy("date", "anyType", "date");
		} catch (Exception e) {
			// Any failure while building, including one from the repository, reaches callers only
			// as an InconsistentException carrying the cause.
			throw new InconsistentException("Failed to create the xmlschema model", e);
		}
	}

	public void createAutoMedModel() throws InconsistentException {
		createModel();
	}
}
