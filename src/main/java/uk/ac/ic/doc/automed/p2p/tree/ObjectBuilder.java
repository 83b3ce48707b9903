package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Rebuilds objects from a tree of persistent objects. Each subclass builds the
 * objects of its main class; this class holds the tree and the schemas built
 * so far, by name.
 */
public abstract class ObjectBuilder {

	protected Root tree;

	/**
	 * Schemas are kept by name, so a later schema with the same name replaces the earlier one in
	 * this map.
	 */
	protected Map schemaMap = new HashMap();

	public ObjectBuilder(Root tree) {
		this.tree = tree;
	}

	/**
	 * Builds the objects of the tree's main classes; a builder that knows its
	 * main class overrides this.
	 *
	 * @throws AutoMedTreeException when this builder builds no objects of the tree
	 */
	public List createAutoMedObjectsFromTree() throws AutoMedTreeException {
		throw new AutoMedTreeException(getClass().getName() + " builds no objects of classes " + tree.getMainClasses());
	}

	/**
	 * Creates the schema an object of the tree describes: its fields "name" and
	 * "type", then its schema objects.
	 */
	protected Schema createSchema(AutoMedObject objectNode) throws AutoMedTreeException {
		Map fields = objectNode.getSimpleValueMap();
		String name = (String) fields.get("name");
		try {
			String type = (String) fields.get("type");
			// A missing "type" field means Schema.STORED. Any other value is parsed as an int, and
			// text that is not a number ends in an AutoMedTreeException from the catch below.
			Schema schema = Schema.createSchema(name, type == null ? Schema.STORED : Integer.parseInt(type));
			// The schema is bound and registered before its objects are added, so if adding them
			// fails it is still in schemaMap.
			objectNode.setRealObject(schema);
			schemaMap.put(name, schema);
			Value objects = objectNode.getFieldValue("schemaObjects");
			// The objects are read only when the field is a list. Any other value leaves the
			// schema without objects.
			if (objects instanceof ValueList)
				addObjectsToSchema(((ValueList) objects).getChildren(), schema);
			return schema;
		} catch (AutoMedTreeException ate) {
			// Rethrown as it is, so its message is not wrapped a second time.
			throw ate;
		} catch (Exception e) {
			throw new AutoMedTreeException("Failed to create schema " + name + " from the tree: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds to a schema the schema objects the references point to, in order: each
	 * an object of the tree with fields "model", "construct" and "scheme" (the
	 * scheme text, e.g. &lt;&lt;person,name&gt;&gt;). A name in the scheme that
	 * is an object already added stands for that object.
	 */
	protected void addObjectsToSchema(List refs, Schema schema) throws AutoMedTreeException {
		// Maps each added scheme's text, without its outer brackets, to the object made for it. An
		// object can therefore stand in only for schemes that come after it in refs.
		Map added = new HashMap();
		for (Iterator it = refs.iterator(); it.hasNext();) {
			Object ref = it.next();
			// Entries that are not references are skipped.
			if (!(ref instanceof Reference))
				continue;
			AutoMedObject node = tree.getAutoMedObject((Reference) ref);
			if (node == null)
				throw new AutoMedTreeException("Schema object " + ((Reference) ref).getKey() + " is not in the tree");
			Map fields = node.getSimpleValueMap();
			String scheme = (String) fields.get("scheme");
			try {
				Construct c = Model.getModel((String) fields.get("model")).getConstruct((String) fields.get("construct"));
				List parts = new ArrayList();
				// One leading << and one trailing >> are removed, then the text is split at every
				// comma. For example, <<person,name>> gives "person" and "name", and "person"
				// becomes the object added earlier under that text.
				String inner = scheme.replaceAll("^<<|>>$", "");
				String[] names = inner.split(",");
				for (int i = 0; i < names.length; i++) {
					Object part = added.get(names[i]);
					parts.add(part != null ? part : names[i]);
				}
				SchemaObject so = schema.createSchemaObject(c, parts.toArray());
				added.put(inner, so);
			} catch (Exception e) {
				throw new AutoMedTreeException("Failed to add schema object " + scheme + " to schema " + schema.getName(), e);
			}
		}
	}

	/**
	 * Binds the objects of the schema's domain specification the references
	 * point to, so later builders find them as real objects.
	 */
	protected void addDomainSpecToSchema(List refs, Schema schema) {
		for (Iterator it = refs.iterator(); it.hasNext();) {
			Object ref = it.next();
			// Only references still without a real object are reported. Nothing is thrown, so
			// building goes on.
			if (ref instanceof Reference && ((Reference) ref).getRealObject() == null)
				Logger.error("Domain object " + ((Reference) ref).getKey() + " of schema " + schema.getName() + " is not in the tree");
		}
	}
}
