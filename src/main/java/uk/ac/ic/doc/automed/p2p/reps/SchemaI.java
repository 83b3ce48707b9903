package uk.ac.ic.doc.automed.p2p.reps;

/**
 * A peer's schema, whose objects can be listed, filtered by type, looked up by name and queried
 * for dependents.
 */
public interface SchemaI {
	
	/**
	 * Returns an array of SchemaObjectI's depending on the given SchemaObjectI.
	 */
	public SchemaObjectI[] getDependentSchemaObjects(SchemaObjectI so);
	
	/**
	 * Returns an array of SchemaObjectI's depending on the given SchemaObjectI.
	 */
	public SchemaObjectI[] getDependentSchemaObjects(SchemaObjectI so, String type);

	public SchemaObjectI[] getObjects();
	
	public SchemaObjectI[] getObjects(String type);
	
	public SchemaObjectI createSchemaObject(SchemaObjectI o);
	
	public SchemaObjectI getObject(String name);
	
	public boolean containsObject(SchemaObjectI o);
	
	public String getName();
	
	public String getSchemaName();
	
	public String getPeer();
	
	/**
	 * Returns true if the Schema contains no SchemaObjectI's.
	 */
	public boolean isEmpty();
	
}
