package uk.ac.evmerel.dcs.automed.modelmanagement;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * ModelDef implementation for XMLDSS (XML DataSource Schema): elements, attributes of elements
 * and the ordered parent-child relationships between elements. Text content is the child element
 * named "text".
 */
public class XMLDSSModelDef extends ModelDef {

	/** The name of the XMLDSS modelling language. */
	public static final String XMLDSS_MODEL_NAME = "xmldss";

	/** The element standing for the text (PCDATA) of an element. */
	public static final String XMLDSS_TEXT = "text";

	public XMLDSSModelDef() {
		setModelBaseName(XMLDSS_MODEL_NAME);
	}

	@Override
	public String[] getFeatureNames() {
		return empty;
	}

	/**
	 * xmlElement &lt;&lt;name&gt;&gt;; xmlAttribute &lt;&lt;element,name&gt;&gt; (scheme
	 * {"_", element, name, "_"}); xmlElementRel &lt;&lt;order,parent,child&gt;&gt; (scheme
	 * {order, parent, child, "_"}).
	 */
	@Override
	public void createModel() throws InconsistentException {
		try {
			if (Model.exists(XMLDSS_MODEL_NAME))
				return;
			Model xml = Model.createModel(XMLDSS_MODEL_NAME);

			Construct element = xml.createConstruct("xmlElement", 1, true);
			element.addNodeNameScheme();

			Construct attribute = xml.createConstruct("xmlAttribute", 2, true);
			attribute.addEdgeNameScheme(false);
			attribute.addReferenceScheme(element);
			attribute.addNodeNameScheme();
			attribute.addConstraintScheme(false);

			Construct elementRel = xml.createConstruct("xmlElementRel", 3, true);
			elementRel.addLabelScheme();
			elementRel.addReferenceScheme(element);
			elementRel.addReferenceScheme(element);
			elementRel.addConstraintScheme(false);
		} catch (Exception e) {
			throw new InconsistentException("Failed to create the XMLDSS model", e);
		}
	}

	@Override
	public void createAutoMedModel() throws InconsistentException {
		createModel();
	}
}
