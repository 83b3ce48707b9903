/*
 * Turns BAV operations on relational schemas into calls on the Schema object, choosing the sql
 * construct from the shape of the name: a comma marks a column, "_pk" or "_fk" a key, and
 * otherwise a table. The construct fields are filled by getRelationalConstructs and are null until
 * it runs.
 */
package uk.ac.evmerel.dcs.automed.pathgen;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class PathwayGeneratorBAVRelational {

	Construct relTable;
	Construct relAttribute;
	Construct relPK;
	Construct relFK;

	protected PathwayGeneratorBAVRelational() {}

	/**
	 * On NotFoundException the trace is printed and the fields from the failing lookup onward keep
	 * their earlier values.
	 */
	protected void getRelationalConstructs() {
		try {
			Model sql = Model.getModel("sql");
			relTable = sql.getConstruct("table");
			relAttribute = sql.getConstruct("column");
			relPK = sql.getConstruct("primary_key");
			relFK = sql.getConstruct("foreign_key");
		} catch (NotFoundException e1) {
			e1.printStackTrace();
		}
	}

	protected Schema applyRenameTransformation(Schema s, String oldName, String newName, boolean justChecking) throws Exception {
		
		SchemaObject so = s.getSchemaObject(oldName);
		
		// Constructs are compared by identity with the cached fields, so those must hold the
		// model's constructs for either branch to match.
		if (so.getConstruct() == relTable)
			return s.applyRenameTransformation(so, new Object[] {newName} );
		else if (so.getConstruct() == relAttribute) {
			// The table is named from the text before the first comma plus ">>", so column
			// "<<emp,pay>>" gives table "<<emp>>".
			SchemaObject tableSO = s.getSchemaObject(oldName.substring(0, oldName.indexOf(',')) + ">>");
			return s.applyRenameTransformation(so, new Object[] {tableSO, newName} );
		} else throw new Exception("Unsupported construct type for the relational data model: " + so.getConstruct().getName());
	}


	
	protected Schema applyAddTransformation(Schema s, String name, String query, boolean justChecking) throws Exception {
		
		// Key tests come first, so a name containing "_pk" or "_fk" is added as a key even if it
		// holds a comma; keys are added without a query.
		if (name.indexOf("_pk") != -1) {
			return s.applyAddTransformation(relPK, new Object[] {name}, null, null);
		} else if (name.indexOf("_fk") != -1) {
			return s.applyAddTransformation(relFK, new Object[] {name}, null, null);
		} else if (name.indexOf(',') == -1)
			return s.applyAddTransformation(relTable, new Object[] {name}, query, null);
		else 
			return s.applyAddTransformation(relAttribute, new Object[] {name}, query, null);
	}

	protected Schema applyExtendTransformation(Schema s, String name, String query, boolean justChecking) throws Exception {

		if (name.indexOf(',') == -1)
			return s.applyExtendTransformation(relTable, new Object[] {name}, query, null);
		else 
			return s.applyExtendTransformation(relAttribute, new Object[] {name}, query, null);
	}
	
	protected Schema applyDeleteTransformation(Schema s, String name, String query, boolean justChecking) throws Exception {
		SchemaObject so = s.getSchemaObject(name);
		// Keys are deleted with a null query, whatever query the element gave.
		if (name.indexOf("_pk")!= -1 || name.indexOf("_fk")!= -1) query = null;
		return s.applyDeleteTransformation(so, query, null);
	}
	
	protected Schema applyContractTransformation(Schema s, String name, String query, boolean justChecking) throws Exception {

		SchemaObject so = s.getSchemaObject(name);
		return s.applyContractTransformation(so, query, null);
	}
	
}
