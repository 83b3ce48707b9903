package uk.ac.ic.doc.automed.reps;

import java.util.HashMap;
import java.util.Map;

/**
 * A summary of one transformation that can be shipped between peers: the names of its schemas,
 * its action, the construct and scheme of the object acted on, the new scheme of a rename and
 * its query.
 */
public class TransformationAbstraction implements PersistentObject {
	private final Map attributes;

	/**
	 * The map is kept as given, not copied.
	 */
	private TransformationAbstraction(Map attributes) {
		this.attributes = attributes;
	}

	static TransformationAbstraction of(Transformation t) {
		return new TransformationAbstraction(t.describe());
	}

	public static TransformationAbstraction deserialise(Map m) {
		// The map is copied, so later changes to m do not reach this abstraction.
		return new TransformationAbstraction(new HashMap(m));
	}

	public String getAttribute(String name) {
		Object v = attributes.get(name);
		return v == null ? null : v.toString();
	}

	public PersistentKey getKey() {
		// Two abstractions between the same pair of schemas share a key. A missing "from" or "to"
		// appears as the text "null".
		return new PersistentKey(getAttribute("from") + ">" + getAttribute("to"), TransformationAbstraction.class);
	}

	public Map getPersistentAttributes() {
		// A copy, so callers cannot change the attributes held here.
		return new HashMap(attributes);
	}

	public String toString() {
		return getAttribute("action") + "(" + getAttribute("scheme") + ") " + getAttribute("from") + " -> " + getAttribute("to");
	}
}
