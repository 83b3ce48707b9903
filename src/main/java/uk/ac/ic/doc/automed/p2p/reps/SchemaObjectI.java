/*
 * Describes a schema object by label, construct type, type name and scheme definition, and tests
 * how it relates to other schema objects.
 */
package uk.ac.ic.doc.automed.p2p.reps;

import java.util.List;

public interface SchemaObjectI {
	
	public String getSchemeNamesString(boolean appendSchema);
	
	public boolean isConstructType(String type);
	
	public boolean appearsInSchemeOf(SchemaObjectI so);
	
	public String getLabel();
	
	public List getSchemeDefinition();
	
	public String getSchemaObjectTypeName();

	public String getConstructType();
}
