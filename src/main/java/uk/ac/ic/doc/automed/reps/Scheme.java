package uk.ac.ic.doc.automed.reps;

/**
 * One element of a schema object's scheme: the object it refers to (for a name, the schema
 * object itself) and the HDM type of the construct's scheme position it fills.
 */
public class Scheme {
	private final SchemaObject refSchemaObject;
	private final int hdmType;

	Scheme(SchemaObject refSchemaObject, int hdmType) {
		this.refSchemaObject = refSchemaObject;
		this.hdmType = hdmType;
	}

	public SchemaObject getRefSchemaObject() {
		return refSchemaObject;
	}

	public int getHDMType() {
		return hdmType;
	}

	public String toString() {
		// This prints the referenced object's short scheme. For a name element that is the scheme
		// of the object that owns the name, not the name itself.
		return refSchemaObject.getSchemeNamesString();
	}
}
