package uk.ac.ic.doc.automed.wrappers.xsdomobject;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.xmlschema.XMLSchemaBuilder;

/**
 * Converts a schema of the xmlschema model into an XML Schema Document (with XMLSchemaBuilder).
 */
public class AutoMedToXSDOM {

	private Schema schema;
	private Document doc;

	public AutoMedToXSDOM(Schema schema) {
		this.schema = schema;
	}

	public void XMLSchemaToXSDOM() {
		// Must run before getDoc, which returns null until then.
		doc = new XMLSchemaBuilder(schema).createXSDOM();
	}

	public Document getDoc() {
		return doc;
	}
}
