package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.List;

import org.w3c.dom.Element;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class PathwayGeneratorMatchRelational {

	Construct relTable;
	Construct relAttribute;
	Construct relPK;
	Construct relFK;

	protected PathwayGeneratorMatchRelational() {}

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

	protected Schema applyOne2OneTransformation(
			Schema s, 
			Element sourceConstruct,
			Element targetConstruct, 
			boolean justChecking) throws Exception {

		// PathwayGenerator.addMatchItem writes the name as the "name" attribute; a name written
		// with "&lt;" and "&gt;" is read with "<" and ">" (as PathwayGeneratorMatchXMLDSS reads it).
		String sourceName = sourceConstruct.getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">");
		String targetName = targetConstruct.getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">");

		if (relAttribute == null)
			getRelationalConstructs();

		SchemaObject sourceSO = s.getSchemaObject(sourceName);
		if (sourceName.indexOf(',')==-1) {   // the source is a table
			// delete the PK objects of the old table
			SchemaObject[] tableObjects = sourceSO.getDependentSchemaObjects();
			// s is reassigned on every pass, so each delete applies to the schema left by the one
			// before.
			for (int i=0; i<tableObjects.length; i++) {
				String sourceDependentName = tableObjects[i].getSchemeNamesString();
				if (sourceDependentName.indexOf("_pk")!= -1) 
					s = s.applyDeleteTransformation(tableObjects[i], null, null);
			}
			throw new NotImplementedException();
		} else {  // the source is an attribute
			// The table name is the text before the first comma plus ">>", so "<<emp,salary>>"
			// gives "<<emp>>".
			SchemaObject tableSO = s.getSchemaObject(sourceName.substring(0, sourceName.indexOf(',')) + ">>");
			// A column is renamed by adding the new column, with the source name as its query, and
			// then deleting the old one, with the new name as its query. The add must come first
			// because the delete's query refers to the new column. "<<emp,pay>>" names column "pay".
			String columnName = targetName.substring(targetName.indexOf(',') + 1, targetName.length() - 2);
			s = s.applyAddTransformation(relAttribute, new Object[] {tableSO, columnName}, sourceName, null);
			return s.applyDeleteTransformation(sourceSO, targetName, null);
		}
	}

	protected Schema applyOne2ManyTransformation( Schema s,
			Element sourceConstruct, List targetConstructs, boolean justChecking) throws Exception {
		throw new NotImplementedException();
	}

	protected Schema applyMany2OneTransformation( Schema s,
			List sourceConstructs, Element targetConstruct, boolean justChecking) throws Exception {
		throw new NotImplementedException();
	}

	protected Schema applyMany2ManyTransformation( Schema s,
			List sourceConstructs, List targetConstructs, boolean justChecking) throws Exception {
		throw new NotImplementedException();
	}

}
