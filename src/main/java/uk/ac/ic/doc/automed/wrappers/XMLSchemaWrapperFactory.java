/*
 * Turns the xsdomobject Document read by an XMLSchemaWrapper into a schema of the xmlschema model.
 * getModel stores the five constructs in fields. populateSchema creates a rootElement object for
 * the global element, then a complexElement under it for every complex type except the root's own
 * type. Each complexElement gets a simpleElement per sequence element and an attribute object per
 * attribute. If an attribute is the type's key, a key object follows it.
 */
package uk.ac.ic.doc.automed.wrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.XMLSchemaModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;

/**
 * Factory for XML Schema files (model xmlschema, XMLSchemaModelDef): the global element becomes
 * the rootElement; each of its complex types a complexElement under it, with a simpleElement
 * per element of its sequence (minOccurs..maxOccurs), an attribute per attribute (required
 * true or false) and its key.
 */
public class XMLSchemaWrapperFactory extends AutoMedWrapperFactory {

	private Construct rootElement, complexElement, simpleElement, attribute, key;

	static {
		Protocol.assertProtocol("xmlschema"); // the protocol of XMLSchemaWrapper, asked for before that class is loaded
	}

	public XMLSchemaWrapperFactory() {
		modelDef = new XMLSchemaModelDef();
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		return new XMLSchemaWrapper();
	}

	public Model getModel() {
		Model m = getAutoMedModel();
		try {
			rootElement = m.getConstruct("rootElement");
			complexElement = m.getConstruct("complexElement");
			simpleElement = m.getConstruct("simpleElement");
			attribute = m.getConstruct("attribute");
			key = m.getConstruct("key");
		} catch (Exception e) {
			throw new InconsistentException("Constructs missing from the xmlschema model", e);
		}
		return m;
	}

	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		// Called for its side effect: it fills the construct fields, which are null until then.
		getModel();
		Document doc = ((XMLSchemaWrapper) wrapper).getDoc();
		try {
			Schema s = wrapper.getSchema();
			Element root = doc.getRoot();
			SchemaObject rootSO = s.createSchemaObject(rootElement, new Object[] { root.getName() });
			// This is null when the root's type is not a complex type the wrapper read, for
			// example "string". Then occurs stays empty and every complexElement gets
			// "0..unbounded".
			ComplexType rootType = doc.getRootType(root.getType());
			Map occurs = new HashMap();
			if (rootType != null)
				for (int i = 0; i < rootType.getChildren().size(); i++) {
					Element e = (Element) rootType.getChildren().get(i);
					// Keyed by the child's type, so the root's child of type BookType with
					// minOccurs 1 and maxOccurs 5 gives BookType the constraint "1..5". If two
					// children share a type, the later child's constraint wins.
					occurs.put(e.getType(), e.getMinOccurs() + ".." + e.getMaxOccurs());
				}
			ArrayList types = doc.getRootTypes();
			for (int i = 0; i < types.size(); i++) {
				ComplexType t = (ComplexType) types.get(i);
				if (t == rootType)
					continue;
				String constraint = occurs.containsKey(t.getName()) ? (String) occurs.get(t.getName()) : "0..unbounded";
				SchemaObject tSO = s.createSchemaObject(complexElement, new Object[] { rootSO, t.getName(), constraint });
				for (int j = 0; j < t.getChildren().size(); j++) {
					Element e = (Element) t.getChildren().get(j);
					s.createSchemaObject(simpleElement, new Object[] { tSO, e.getName(), e.getType(),
							e.getMinOccurs() + ".." + e.getMaxOccurs() });
				}
				for (int j = 0; j < t.getChildAttributes().size(); j++) {
					Attribute a = (Attribute) t.getChildAttributes().get(j);
					SchemaObject aSO = s.createSchemaObject(attribute, new Object[] { tSO, a.getName(), a.getType(),
							String.valueOf(a.getRequired()) });
					// This is an identity test against the type's key attribute. The key object
					// {key name, type object, attribute object} is created right after the
					// attribute object, because it references aSO.
					if (a == t.getKey())
						s.createSchemaObject(key, new Object[] { t.getKeyName(), tSO, aSO });
				}
			}
		} catch (Exception e) {
			throw new DataSourceException("Cannot build the schema of " + wrapper.getURL(), e);
		}
	}
}
