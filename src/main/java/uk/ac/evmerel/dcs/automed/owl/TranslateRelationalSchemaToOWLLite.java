package uk.ac.evmerel.dcs.automed.owl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.wrappers.BBKSQLWrapperFactory;
import uk.ac.evmerel.dcs.automed.wrappers.OWLLiteWrapperFactory;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Translates a relational schema to OWL Lite in three phases. Growing adds the OWL constructs,
 * shrinking removes keys and contracts columns and tables, and renaming strips the owllite_
 * prefix.
 */
public class TranslateRelationalSchemaToOWLLite {
	protected static Logger logger = QProcLogger.getLogger();

	private Construct owlclass, owlLiteral, owlproperty, table, attribute, pk, fk;

	/**
	 * Maps each relational scheme to the scheme of the OWL construct that replaces it. It is
	 * filled while growing and read while shrinking, and it is never cleared, so entries remain
	 * from earlier calls.
	 */
	private Map constructMaps;

	public TranslateRelationalSchemaToOWLLite() 
	{
		// Get OWL Lite model constructs.
		try {
			OWLLiteWrapperFactory owf = new OWLLiteWrapperFactory();
			Model owlliteModel = owf.getAutoMedModel();
			owlclass = owlliteModel.getConstruct("owl_class");
			owlLiteral = owlliteModel.getConstruct("owl_literal");
			owlproperty = owlliteModel.getConstruct("rdf_property");

			BBKSQLWrapperFactory bswf =new BBKSQLWrapperFactory();
			bswf.getModelDefinition().setFeatures(2);	
			bswf.getModelDefinition().setFeatures(4);
			Model bsModel = bswf.getAutoMedModel();

			// Get relational model constructs.
			table = bsModel.getConstruct("table");
			attribute = bsModel.getConstruct("column");
			pk = bsModel.getConstruct("primary_key");
			fk = bsModel.getConstruct("foreign_key");	
			
			constructMaps = new HashMap();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * @param relSchema The relational schema to translate to an OWL ontology.
	 * @param namespace The URL to use as a namespace for the owl ontology URIs. May be null, in which case the URL of the schema's first access method is used.
	 * @param translatePK Whether primary keys are translated.
	 * @param translateFK Whether foreign keys are translated.
	 * @param newSchemaName The name that the new ontology schema should have. May be null, in which case the name of the supplied relational schema is kept.
	 * @return The resulting OWL Lite schema.
	 * @throws Exception If any phase of the translation fails.
	 */
	public Schema translateRelationalToOWLLite(Schema relSchema, String namespace, boolean translatePK, 
			boolean translateFK, String newSchemaName) throws Exception 
	{  
		Schema currentSchema = relSchema;
		
		// Get prefix to be used on namespace URIs.
		String nameSpacePrefix;
		// Throws if the schema has no access method. A namespace N gives the prefix "N#".
		if (namespace == null) nameSpacePrefix = currentSchema.getAccessMethods()[0].getURL() + "#";
		else nameSpacePrefix = namespace + "#"; 
				
		// Growing phase
		currentSchema = growingPhase(currentSchema, translatePK, translateFK, nameSpacePrefix);
		logger.info("[TranslateRelationalSchemaToOWLLite] Growing phase complete.");

		// Shrinking phase
		currentSchema = shrinkingPhase(currentSchema, translatePK, translateFK, nameSpacePrefix);
		logger.info("[TranslateRelationalSchemaToOWLLite] Shrinking phase complete.");
		
		// Renaming phase
		currentSchema = renameOWLConstructs(currentSchema, nameSpacePrefix);	
		logger.info("[TranslateRelationalSchemaToOWLLite] Renaming phase complete.");
		
		if (newSchemaName != null) currentSchema.setName(newSchemaName);

		return currentSchema;
	}
	
	private Schema growingPhase(Schema currentSchema, boolean translatePK, boolean translateFK, String nameSpacePrefix) throws Exception 
	{		
		try {		
			// Make a copy of the schema objects, as the ones in currentSchema will change as we apply transformations
			SchemaObject[] so = currentSchema.getSchemaObjects();
			
			// Add OWL Literal as an extent.
			currentSchema = currentSchema.applyAddTransformation(owlLiteral,
					new Object[]{"http://www.w3.org/2000/01/rdf-schema#Literal"}, "Range Void Any", null);
			// Add OWL Thing as an extent.
			currentSchema = currentSchema.applyAddTransformation(owlclass,
					new Object[]{"http://www.w3.org/2002/07/owl#Thing"}, "Range Void Any", null);
			// Add OWL Nothing as an extent.
			currentSchema = currentSchema.applyAddTransformation(owlclass,
					new Object[]{"http://www.w3.org/2002/07/owl#Nothing"}, "Range Void Any", null);

			// create OWL classes and properties from the relational schema.
			// tables become classes, columns become properties; keys are checked against the translate flags.
			for(int i = 0; i < so.length; i++) {
				// Check if we have a table
				if(so[i].getConstruct().getName().equals(table.getName())) {

					// get the Tag of the schema
					String schemeName = so[i].getSchemeNamesString().toString();
					// The table's own scheme is the query for its class, so the class has the
					// table's extent.
					String function = schemeName;

					// create the class name string
					String classConstructName = "owllite_" + schemeName.substring(schemeName.indexOf("<<") + 2, schemeName.indexOf(">>"));

					// add on OWLClass onto the BSschema
					Schema newSchema = currentSchema.applyAddTransformation(owlclass,
							new Object[]{nameSpacePrefix + classConstructName}, function, null);
					
					// add mapping of construct names to pathways
					constructMaps.put(schemeName,"<<"+nameSpacePrefix+classConstructName+">>");

					// get the tranformation object associated with the new schema.
					Transformation t = Transformation.getTransformation(currentSchema, newSchema);

					// get the schmea object coresponding to the add OWLClass
					SchemaObject tableClassSO = t.getSchemaObject(newSchema);

					currentSchema = newSchema;
					t = null;

					// get all the object depandant on the current schema object and put them in an array.
					SchemaObject[] soref = so[i].getDependentSchemaObjects();
					List pkArray = new ArrayList();

					// for each primary_key found in the array add it onto the array pkArray
					for(int j=0; j < soref.length; j++) {
						// Matches the literal name "primary_key" rather than pk.getName().
						if(soref[j].getConstruct().getName().equals("primary_key")) 
							pkArray.add (soref[j]);
					}

					// a table without primary keys gets no key class or key property
					if (pkArray.isEmpty()) continue;

					//create the stirng contianing the a list of primary keys on the current table
					// starting from the tablename with << >> pulled off
					String owllitePKString = so[i].getSchemeNamesString().substring(2, so[i].getSchemeNamesString().length() - 2);
					String tablename = owllitePKString;
					// for each of the primary keys, add the name and the coloum falling into the same primary key
					for(int j=0 ; j < pkArray.size() ; j++ ) {
						SchemaObject temp = (SchemaObject)pkArray.get(j);
						// get the names of the coloum asawhole
						String singlePKString = temp.getSchemeNamesString();
						// pull off the leading part up to the nested scheme and the trailing brackets
						singlePKString =singlePKString.substring(singlePKString.indexOf(",<<") + 1,
								singlePKString.length() -2);	
						// pull off tag name tag.coloum still heave the tablename atatched
						singlePKString =singlePKString.substring(singlePKString.indexOf(",") + 1, 
								singlePKString.length() -2);

						// append coloum name on the PK string
						owllitePKString += ":" + singlePKString;
					}
					// append tha _PK on the owlPKString
					String owllitePKStringFinal = owllitePKString + "_PK";

					// create the string that descibes which construt we want to add
					function = "<<" + tablename + ">>";
					// add on OWLClass onto the BSschema

					newSchema = currentSchema.applyAddTransformation(owlclass,new Object[]{nameSpacePrefix + owllitePKStringFinal}, function, null);

					// get the tranformation object associated with the new schema.
					t = Transformation.getTransformation(currentSchema, newSchema);

					// get the schmea object coresponding to the add OWLClass
					SchemaObject pkClassSO = t.getSchemaObject(newSchema);	

					// add mapping of all column names to PK owl class
					for(int j=0 ; j < pkArray.size() ; j++ ) {
						SchemaObject temp =(SchemaObject)pkArray.get(j);
						constructMaps.put(temp.getSchemeNamesString().toString(), "<<"+nameSpacePrefix+owllitePKStringFinal+">>");
					}
					
					currentSchema = newSchema;
					
					// create an add transformation for Table has primary_key name
					String className = owllitePKString.substring(0, owllitePKString.indexOf(":"));

					owllitePKString = owllitePKString.substring(owllitePKString.indexOf(":") +1, 
							owllitePKString.length());

					// For example "person:a:b" leaves "a:b", which becomes "a_b" and then the
					// property person_hasPK_a_b.
					if (owllitePKString.contains(":")) owllitePKString = owllitePKString.replace(":", "_");

					String propertyName = className + "_hasPK_" + owllitePKString; 


					function = "Range Void Any";
					// get the current schema object and add on the owlproperty function
					newSchema = currentSchema.applyAddTransformation(owlproperty, new Object[]{nameSpacePrefix+propertyName,
							tableClassSO, pkClassSO,}, function, null);

					currentSchema = newSchema;

				}
				else if(so[i].getConstruct().getName().equals(attribute.getName())) { 
					String schemeName = so[i].getSchemeNamesString().toString();
					schemeName .substring(schemeName.indexOf("<<") + 2, schemeName.indexOf(">>"));
					String function = schemeName;
					// For example <<person,name>> gives class person and attribute name, which
					// make the property N#person:name from owllite_person to Literal. The table's
					// class must already exist, so the table has to come before its columns.
					String attributeName = schemeName.substring(schemeName.indexOf("<<") + 2, schemeName.indexOf(">>"));
					String className=attributeName.substring(0, attributeName.indexOf(","));
					attributeName =attributeName.substring(attributeName.indexOf(",") + 1, attributeName.length());
					
					Schema newSchema = currentSchema.applyAddTransformation(owlproperty,
							new Object[]{nameSpacePrefix +className+":"+attributeName,
							currentSchema.getSchemaObject("<<"+nameSpacePrefix+"owllite_"+className+">>"),
							 (currentSchema.getSchemaObject("<<http://www.w3.org/2000/01/rdf-schema#Literal>>"))},
							function, null);
					
					// The mapped property scheme carries its domain and range, and the pairing
					// query in shrinking uses it.
					constructMaps.put(schemeName, "<<"+nameSpacePrefix +className+":"+attributeName +
							","+ nameSpacePrefix+"owllite_"+className+","+
							"http://www.w3.org/2000/01/rdf-schema#Literal"+">>");

					Transformation t = Transformation.getTransformation(currentSchema, newSchema);
					t.getSchemaObject(newSchema);

					currentSchema = newSchema;
					t = null;
				}

				else if(so[i].getConstruct().getName().equals(pk.getName()) && translatePK) continue;

				else if(so[i].getConstruct().getName().equals(fk.getName()) && translateFK && translatePK) continue;

				else throw new RuntimeException("something apart from table, column, primary_key and foreign_key appeared: " + so[i].getConstruct().getName()
						+ ", " + so[i].getConstruct() + ", " + table);
			}
		}
		catch(NotFoundException e) {
			// Prints the schema state before wrapping the error.
			currentSchema.listSchema();
			throw new Exception("Error attempting to convert relational schema to OWL ontology (growing phase).", e);
		}
		catch(Exception e) { throw new Exception("Error attempting to convert relational schema to OWL ontology (growing phase).", e); }

		return currentSchema;
	}

	private Schema shrinkingPhase(Schema currentSchema, boolean translatePK, boolean translateFK, String nameSpacePrefix) throws Exception 
	{
		try {
			// This snapshot is taken before any deletion. Each object is looked up again by name
			// because every transformation returns a new schema.
			SchemaObject[] so = currentSchema.getSchemaObjects();
			SchemaObject tempObj = null;

			//first delete all primary keys and foreign keys
			for(int i = 0; i < so.length; i++) {
				// get the shcme name
				String schemaName = so[i].getSchemeNamesString().toString();

				if(so[i].getConstruct().getName().equals("primary_key")) {
					// delete the primary_key as it is now set as a class
					if(translatePK) {
						// get the current schema object
						tempObj = currentSchema.getSchemaObject(schemaName);

						// Apply the Delete Transformation.
						currentSchema = currentSchema.applyDeleteTransformation(tempObj, null, null);
					}
				}
				else if(so[i].getConstruct().getName().equals("foreign_key")) {
					// delete the foreign_key
					if(translateFK) {
						// get the current schema object
						tempObj = currentSchema.getSchemaObject(schemaName);

						// Apply the Delete Transformation.
						currentSchema = currentSchema.applyDeleteTransformation(tempObj, null, null);
					}
				}
			}

			// now contract all columns, which are not part of the owl standard
			for(int i = 0; i < so.length; i++) {
				// Columns are contracted only when translatePK is set. For example <<person,name>>
				// gives [generatePairingTuple <<person,name>>
				// <<N#person:name,N#owllite_person,...Literal>>].
				if(so[i].getConstruct().getName().equals("column") && translatePK) {
					
					String schemeName = so[i].getSchemeNamesString().toString();
					// create the query pairing the column extent with the extent of the
					// OWL property it was mapped to
					String query = "["+"generatePairingTuple " +schemeName +" "+
							constructMaps.get(schemeName) +"]";

					// set the current schema object
					tempObj = currentSchema.getSchemaObject(schemeName);
					// Make a contract schema transformation with the pairing query.
					currentSchema = currentSchema.applyContractTransformation(tempObj, query, null);
				}
			}

			// contract all tables as now we can refer them by sets of OWL classes.
			for(int i = 0; i <so.length; i++) 
			{
				String schemeName = so[i].getSchemeNamesString().toString();
				// Built for every object but used only for tables. For example
				// [<<N#owllite_person>>].
				String query = "["+constructMaps.get(schemeName) +"]";
				if(so[i].getConstruct().getName().equals("table") && translatePK) {
					// get the current schema object
					tempObj = currentSchema.getSchemaObject(schemeName);				
					
					// contract the current scma opbejct 
					currentSchema = currentSchema.applyContractTransformation(tempObj, query, null);
				}
			}			
		} catch(Exception e) { throw new Exception("Error attempting to convert relational schema to OWL ontology (shrinking phase).", e); }	

		return currentSchema;
	}
		
	private Schema renameOWLConstructs(Schema currentSchema, String nameSpacePrefix) throws Exception 
	{
		try {
			SchemaObject[] so = currentSchema.getSchemaObjects();
			for(int i =0; i < so.length; i++) {
				// get the current schema name
				String schemaName = so[i].getSchemeNamesString().toString();

				// check if we have something owllite_*
				if(so[i].getConstruct().getName().equals("owl_class") && schemaName.contains("owllite_")) {
					SchemaObject tempObj = so[i];
					// For example <<N#owllite_person>> becomes N#person. The cut is just after
					// the owllite_ prefix. Key classes have no owllite_
					// and keep their names.
					String nodename =  schemaName.substring(2, schemaName.indexOf(">>"));
					nodename = nodename.substring(nodename.indexOf("owllite_") + "owllite_".length());
					currentSchema = currentSchema.applyRenameTransformation(tempObj, new Object[]{nameSpacePrefix+ nodename});
				}
			}
		} catch(Exception e) { throw new Exception("Error attempting to convert relational schema to OWL ontology (shrinking phase).", e); }	

		return currentSchema;
	}
}
