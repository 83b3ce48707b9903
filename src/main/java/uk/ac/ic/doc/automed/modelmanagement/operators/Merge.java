/*
 * Builds a merged schema from two schemas and the pathway between them, and returns pathways from
 * the merged schema back to each input. The private helpers all grow one working schema, smerged:
 * each apply call returns a new schema that replaces it, so steps must run in order and later
 * lookups by scheme name see earlier additions. merge first grows s1 with the s2 objects whose
 * heads are generated, then restarts from s2, renames its objects to their s1 counterparts and
 * adds the s1 objects whose keys are generated. Finally it joins the two results with an ident
 * transformation marked as a union. The two maps record which new object each source object
 * became.
 */
package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * The Merge operator.
 */
public class Merge extends Operator {
	
	/**
	 * Maps a source object to the object it became in smerged. Some helpers key it by toString()
	 * and others by the SchemaObject itself, so a lookup must use the same key form as the put
	 * that filled it.
	 */
	private HashMap mergeSchemaObjects;
	/**
	 * Inverse of mergeSchemaObjects, from the new object back to its source object;
	 * addSMergedObjectsToS2 reads it when a link-nodal has no add transformation of its own.
	 */
	private HashMap mergeSchemaObjectsReverse;
	/**
	 * Prefix that addNodal puts on scheme entries equal to the object's value, so a value "dept"
	 * is written as "merged_dept".
	 */
	public final static String MERGE_PREFIX = "merged_";
	/**
	 * Working schema; merge sets it to s1 and later to s2, and every apply step replaces it with
	 * the schema that step produced.
	 */
	private Schema smerged;
	
	// Method to add nodal objects based on their type from both schemas
	private void addNodal (SchemaObject so) throws AutoMedException {
		
		// Adds so to smerged with its own scheme name string as the query, then records the new
		// object under so.toString() and its scheme string in extents.
		Construct c = so.getConstruct();
		Object[] soScheme = so.getSchemeDefinition();
		// Loops through the dependencies of so 
		// If names entered are the same, adds 'merged_' to the name to ensure no duplicate transformation names in merged schema
		for (int k=0; k<soScheme.length; k++) {
			if (soScheme[k].equals(so.getValue())) { // If dependency equals parameter so
				soScheme[k] = MERGE_PREFIX + so.getValue();
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		Schema tempSchema = smerged.applyAddTransformation(c, amType, soScheme, so.getSchemeNamesString(true), null);			
		// The transformation from the old smerged to tempSchema yields the object just created, so
		// this must run before smerged is replaced.
		SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
		mergeSchemaObjects.put(so.toString(), newObject);
		extents.put(so, newObject.getSchemeNamesString(true));
		smerged = tempSchema;
	}
	
	// Method to extend nodal objects based on their type from both schemas
	private void extendNodal (SchemaObject so) throws AutoMedException {
		
		// Same steps as addNodal but applies an extend transformation with no query, keeps the
		// value unprefixed and writes nothing to extents.
		Construct c = so.getConstruct();
		Object[] soScheme = so.getSchemeDefinition();
		// Loops through the dependencies of so 
		for (int k=0; k<soScheme.length; k++) {
			if (soScheme[k].equals(so.getValue())) { // If dependency equals parameter so
				soScheme[k] = so.getValue();
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		Schema tempSchema = smerged.applyExtendTransformation(c, amType, soScheme, null, null);
		SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
		mergeSchemaObjects.put(so.toString(), newObject);
		smerged = tempSchema;
	}
	
	// Method to add link-nodal objects based on their type from both schemas
	private void addLinkNodal (SchemaObject so) throws AutoMedException {
		
		// so is looked up in smerged by its scheme name, so an object with that name must already
		// be there.
		String scheme = so.getSchemeNamesString(true);
		Construct c = so.getConstruct();
		SchemaObject objectFromCurrentSchema = smerged.getSchemaObject(scheme);
		Object[] soScheme = objectFromCurrentSchema.getSchemeDefinition();
		SchemaObject[] refObjects = objectFromCurrentSchema.getReferencedSchemaObjects();
		// Each scheme entry whose text matches a referenced object is swapped for that object's
		// merged counterpart; the referenced objects must have been added first under toString
		// keys, or the entry becomes null.
		for (int j=0; j<refObjects.length; j++){
			SchemaObject mergeSchemaObject = (SchemaObject)mergeSchemaObjects.get(refObjects[j].toString());
			for (int k=0; k<soScheme.length; k++) {
				Object o = soScheme[k];
				SchemaObject sos = refObjects[j];
				if (o.toString().equals(sos.toString())) {
					soScheme[k] = mergeSchemaObject;
				}
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		Schema tempSchema = smerged.applyAddTransformation(c, amType, soScheme, scheme, null);
		SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
		// The key is the string of smerged's object, which matches so.toString() only when both
		// print the same scheme.
		mergeSchemaObjects.put(objectFromCurrentSchema.toString(), newObject);
		extents.put(so, newObject.getSchemeNamesString(true));
		smerged = tempSchema;
	}
	
	// Method to add constraint objects based on their type from both schemas
	private void addConstraint (SchemaObject so) throws AutoMedException {
		
		// Remaps scheme entries to merged counterparts as addLinkNodal does, then adds the
		// constraint with no type and no query, and records no mapping.
		String scheme = so.getSchemeNamesString(true);
		Construct c = so.getConstruct();
		SchemaObject objectFromCurrentSchema = smerged.getSchemaObject(scheme);
		Object[] soScheme = objectFromCurrentSchema.getSchemeDefinition();
		SchemaObject[] refObjects = objectFromCurrentSchema.getReferencedSchemaObjects();
		for (int j=0; j<refObjects.length; j++){
			SchemaObject mergeSchemaObject = (SchemaObject)mergeSchemaObjects.get(refObjects[j].toString());
			for (int k=0; k<soScheme.length; k++) {
				Object o = soScheme[k];
				SchemaObject sos = refObjects[j];
				if (o.toString().equals(sos.toString())) {
					soScheme[k] = mergeSchemaObject;
				}
			}
		}
		smerged = smerged.applyAddTransformation(c, soScheme, null, null);
	}
	
	// Private method to take non-duplicates from S2 and add to S1 to produce the merged schema
	private Schema addNonDuplicates2ToMerged (ArrayList inputPathway) throws AutoMedException {
		
		//Adds all remaining s2 objects to Smerged copy
		for (int i=0; i<allNodalObjects.size(); i++) {
			SchemaObject so = (SchemaObject)allNodalObjects.get(i);
			// findAddTransformation gives the add step in the input pathway that created so;
			// getHeadObject checks whether smerged already holds an object with that query's head.
			Transformation t = findAddTransformation(so, inputPathway);
			String tf = t.getFunction();
			SchemaObject s1Object = getHeadObject(1, smerged, tf);
			// Only nodals with no counterpart are carried over, as extend transformations that
			// keep the original query, and both maps record the pairing.
			if (s1Object == null) {
				Object[] soScheme = so.getSchemeDefinition();
				AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
				Schema tempSchema = smerged.applyExtendTransformation(so.getConstruct(), amType, soScheme, tf, null);
				SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
				mergeSchemaObjects.put(so, newObject);
				mergeSchemaObjectsReverse.put(newObject, so);
				smerged = tempSchema;
			}
		}
		for (int i=0; i<allLinkNodalObjects.size(); i++) {
			SchemaObject so = (SchemaObject)allLinkNodalObjects.get(i);
			Transformation t = findAddTransformation(so, inputPathway);
			// Link-nodals with no add transformation in the pathway are skipped.
			if (t != null) {
				String tf = t.getFunction();
				// The head is the text up to and including the first "|", so "[{d,e}|<<q>>" gives
				// "[{d,e}|".
				String head = tf.substring(0,tf.indexOf("|")+1);
				String keyVar = getPrincipalVariable(head, 2);
				SchemaObject s1Object = getHeadObject(2, smerged, tf);
				if (s1Object == null) {
					Object[] soScheme = so.getSchemeDefinition();
					SchemaObject[] refObjects = so.getReferencedSchemaObjects();
					String equivVar = null;
					String query = null;
					// Finds each referenced object's counterpart in smerged so the new
					// link-nodal's scheme points at merged objects.
					for (int j=0; j<refObjects.length; j++) {
						SchemaObject refObject = refObjects[j];
						t = findAddTransformation(refObject, inputPathway);
						tf = t.getFunction();
						query = tf.substring(tf.indexOf("|")+1);
						SchemaObject equivRefObject = getHeadObject(refObject.getConstruct().getConstructClass(), smerged, tf);
						// With no counterpart the original reference is kept and the first head
						// variable is primed, so "d" becomes "d'".
						if (equivRefObject == null) {
							equivRefObject = refObject;
							equivVar = getPrincipalVariable(head, 1)+"'";
						}
						else {
							// When the counterpart has a different construct, the one of its
							// referenced objects that has the right construct is used instead.
							if (equivRefObject.getConstruct().equals(refObject.getConstruct()) == false) {
								SchemaObject[] tempRefObjects = equivRefObject.getReferencedSchemaObjects();
								for (int k=0; k<tempRefObjects.length; k++) {
									SchemaObject tempRefObject = tempRefObjects[k];
									if (tempRefObject.getConstruct().equals(refObject.getConstruct())) {
										equivRefObject = tempRefObject;
									}
								}
							}
							equivVar = findGeneratorVariable(equivRefObject, query);
						}
						// Resolving by scheme name makes the scheme hold smerged's own instance,
						// not an object from another schema.
						equivRefObject = smerged.getSchemaObject(equivRefObject.getSchemeNamesString(true));
						for (int k=0; k<soScheme.length; k++) {
							Object o = soScheme[k];
							SchemaObject sos = refObjects[j];
							if (o.toString().equals(sos.toString())) {
								soScheme[k] = equivRefObject;
							}
						}
					}
					AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
					// The new head pairs the equivalent variable with the key, e.g. "[{d',e}|"; tf
					// now holds the last referenced object's function, so the qualifiers come from
					// that query.
					head = "[{"+equivVar+","+keyVar+"}|";
					String extent = head + tf.substring(tf.indexOf("|")+1);
					Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), amType, soScheme, extent, null);				
					SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
					mergeSchemaObjects.put(so, newObject);
					mergeSchemaObjectsReverse.put(newObject, so);
					smerged = tempSchema;
				}
			}
		}
		return smerged;
	}
	
	// Private method to rename the non-duplicate renameable objects in s2 prior to 
	// renaming them into a global naming structure
	private void renameS2Objects (Schema s1, ArrayList inputPathway) throws AutoMedException {
		
		// The first element of inputPathway is the pathway from s1 to s2; schemas[i] is the schema
		// before trans[i] and schemas[i+1] the one after it.
		Pathway p = (Pathway)inputPathway.get(0);
		Transformation[] trans = p.getTransformations();
		Schema[] schemas = p.getSchemas();
		
		// The pathway is walked from its end back to its start.
		for (int i=trans.length-1; i>=0; i--) {
			Transformation t = trans[i];
			// Only steps whose action from schemas[i] is 1 or 4 are handled, and construct class 4
			// is skipped below.
			if (t.getActionFrom(schemas[i]) == 1 ||
					t.getActionFrom(schemas[i]) == 4) {
				SchemaObject so = t.getSchemaObject(schemas[i+1]);	
				int constructClass = so.getConstruct().getConstructClass();
				if (constructClass != 4) {
					String tf = t.getFunction();
					String quals = tf.substring(tf.indexOf("|")+1);
					String head = tf.substring(0, tf.indexOf("|")+1);
					// Looks in s1 for the object whose head matches this step's query; s2 objects
					// with no match keep their names.
					SchemaObject s1Object = extractHeadObjectFromQuery(constructClass, head, quals, s1);
					if (s1Object != null) {
						SchemaObject[] smergerefObjects = so.getReferencedSchemaObjects();
						Object[] s1Scheme = s1Object.getSchemeDefinition();
						// s1's scheme entries that name so's referenced objects are replaced by
						// smerged's instances of those objects before the rename.
						for (int j=0; j<smergerefObjects.length; j++) {
							SchemaObject smergedRefObject = smergerefObjects[j];
							smergedRefObject = smerged.getSchemaObject(smergedRefObject.getSchemeNamesString(true));
							for (int k=0; k<s1Scheme.length; k++) {
								Object o = s1Scheme[k];
								SchemaObject sos = smergerefObjects[j];
								if (o.toString().equals(sos.toString())) {
									s1Scheme[k] = smergedRefObject;
								}
							}
						}
						// Renames so in smerged to s1's scheme, so that s2 objects take the names
						// of their s1 equivalents.
						smerged = smerged.applyRenameTransformation(so, s1Scheme);
					}
				}
			}
		}
	}
	
	// Method used to add the s1 objects whose key variable is generated to s2
	private void addNonDuplicateS1ToS2 (ArrayList inputPathway) throws AutoMedException {
		
		// merge passes the inverted pathway here, so the steps run from s2 towards s1.
		Pathway p = (Pathway)inputPathway.get(0);
		Transformation[] trans = p.getTransformations();
		Schema[] schemas = p.getSchemas();
		
		for (int i=0; i<trans.length; i++) {
			Transformation t = trans[i];
			if (t.getActionFrom(schemas[i]) == 1 ||
					t.getActionFrom(schemas[i]) == 4) {
				SchemaObject so = t.getSchemaObject(schemas[i+1]);	
				int constructClass = so.getConstruct().getConstructClass();
				if (constructClass != 4) {
					String tf = t.getFunction();
					String head = tf.substring(0, tf.indexOf("|")+1);
					String keyVar = getPrincipalVariable(head, constructClass);
					// Only objects whose principal variable contains generateGID are added, with
					// that variable text as the whole extent and type "int".
					if (keyVar.contains("generateGID")) {
						String extent = keyVar;
						AutoMedType amType = new AutoMedString("int");
						Object[] soScheme = so.getSchemeDefinition();
						Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), amType, soScheme, extent, null);				
						SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
						mergeSchemaObjects.put(so, newObject);
						mergeSchemaObjectsReverse.put(newObject, so);
						smerged = tempSchema;
					}
				}
			}
		}
	}
	
	// Private method to add the s2 objects whose head is generated to s1
	private void addNonDuplicateS2ToS1 (ArrayList inputPathway) throws AutoMedException {
		
		// Walks the s1-to-s2 pathway forward while smerged is still s1.
		Pathway p = (Pathway)inputPathway.get(0);
		Transformation[] trans = p.getTransformations();
		Schema[] schemas = p.getSchemas();
		
		for (int i=0; i<trans.length; i++) {
			Transformation t = trans[i];
			if (t.getActionFrom(schemas[i]) == 1 ||
					t.getActionFrom(schemas[i]) == 4) {
				SchemaObject so = t.getSchemaObject(schemas[i+1]);	
				int constructClass = so.getConstruct().getConstructClass();
				if (constructClass != 4) {
					String tf = t.getFunction();
					String query = tf.substring(tf.indexOf("|")+1);
					String head = tf.substring(0, tf.indexOf("|")+1);
					String keyVar = getPrincipalVariable(head, constructClass);
					// The test is on the whole head, not only the key variable, so a generated
					// variable in any head position qualifies.
					if (head.contains("generateGID")) {
						Object[] soScheme = null;
						// Construct class 2 builds its scheme from the head and query against
						// smerged; class 1 reuses so's scheme.
						if (constructClass == 2) {
							soScheme = createLinkNodalScheme(head, query, so, smerged);
						}
						else if (constructClass == 1) {
							soScheme = so.getSchemeDefinition();
						}
						String extent = null;
						// The extent rebuilds the head around the qualifiers: key "k" and query
						// "<<q>>" give "[{k}|<<q>>", and class 2 puts globalParentVar first.
						if (constructClass == 2) {
							extent = "[{"+globalParentVar+","+keyVar+"}|"+query;
						}
						else if (constructClass == 1) {
							extent = "[{"+keyVar+"}|"+query;
						}
						else if (constructClass == 4) {
							extent = null;
						}
						AutoMedType amType = new AutoMedString("int");
						Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), amType, soScheme, extent, null);				
						SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
						mergeSchemaObjects.put(so, newObject);
						mergeSchemaObjectsReverse.put(newObject, so);
						smerged = tempSchema;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the categorised objects whose scheme names smerged lacks, nodals first, then
	 * link-nodals, then constraints, because link-nodal and constraint schemes are resolved
	 * against objects already in smerged.
	 */
	private Schema addSMergedObjectsToS2 (ArrayList inputPathway) throws AutoMedException {
	
		// wholeQuery keeps the qualifiers of the last nodal added; the link-nodal queries below
		// are built on it.
		String wholeQuery = null;
		String query = null;
		for (int i=0; i<allNodalObjects.size(); i++) {
			SchemaObject so = (SchemaObject)allNodalObjects.get(i);
			if (smerged.contains(so.getSchemeNamesString(true)) == false) {
				Transformation t = findAddTransformation(so, inputPathway);
				String tf = t.getFunction();
				wholeQuery = tf.substring(tf.indexOf("|")+1);
				AutoMedType amType = new AutoMedString("");
				// A missing nodal is added with a scheme holding only its value, an empty type
				// name and its original query.
				Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), amType, new Object[] {so.getValue()}, tf, null);				
				SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
				mergeSchemaObjects.put(so, newObject);
				smerged = tempSchema;
			}
		}
		// Must add all link-nodals after addNodal
		for (int i=0; i<allLinkNodalObjects.size(); i++) {
			SchemaObject so = (SchemaObject)allLinkNodalObjects.get(i);
			if (smerged.contains(so.getSchemeNamesString(true)) == false) {
				Transformation t = findAddTransformation(so, inputPathway);
				String tf = null;
				// With no add transformation the query is built from the first referenced object's
				// add query and the generator variable of the object's s2 source.
				if (t == null) {
					SchemaObject s2Object = (SchemaObject)mergeSchemaObjectsReverse.get(so);
					SchemaObject[] mergedRefObjects = so.getReferencedSchemaObjects();					
					SchemaObject mergedRefObject = mergedRefObjects[0];
					t = findAddTransformation(mergedRefObject, inputPathway);
					tf = t.getFunction();
					query = tf.substring(tf.indexOf("|")+1);
					// Takes the head variables between "[{" and the "}" before "|", so
					// "[{d}|<<q>>" gives "d".
					String smRefHead = tf.substring(2,tf.indexOf("|")-1);
					String head = findGeneratorVariable(s2Object, query);
					String keyVar = getPrincipalVariable("{"+head+"}", so.getConstruct().getConstructClass());
					query = "[{"+smRefHead+","+keyVar+"}|"+wholeQuery;
				}
				else {
					tf = t.getFunction();
					String head = tf.substring(0, tf.indexOf("|")+1);
					// The "}" is appended so the containment test looks for the key closing a
					// tuple, e.g. "e}".
					String keyVar = getPrincipalVariable(head, 2)+"}";
					// A key that is not generated and not bound in wholeQuery is replaced by the
					// first referenced object's head, with that object's value swapped for so's
					// value.
					if (keyVar.contains("generateGID")==false && wholeQuery.contains(keyVar)==false) {
						SchemaObject[] mergedRefObjects = so.getReferencedSchemaObjects();					
						SchemaObject mergedRefObject = mergedRefObjects[0];
						t = findAddTransformation(mergedRefObject, inputPathway);
						tf = t.getFunction();
						String smRefHead = tf.substring(2,tf.indexOf("|")-1);
						String generateGIDString = smRefHead.replace(mergedRefObject.getValue(), so.getValue())+"}";
						// Keeps the first head variable and its comma, so "[{d,e}|" becomes "[{d,"
						// followed by the rebuilt variable and "|".
						head = head.substring(0, head.indexOf(",")+1)+generateGIDString+"|";
						query = head+wholeQuery;
					}
					else {
						query = tf;
					}
				}
				// SchemaObject entries are replaced by smerged's instances with the same scheme
				// names; other entries stay as they are.
				Object[] soScheme = so.getSchemeDefinition();
				for (int k=0; k<soScheme.length; k++) {
					Object o = soScheme[k];
					if (o instanceof SchemaObject) {
						SchemaObject tempObject = (SchemaObject)o;
						o = smerged.getSchemaObject(tempObject.getSchemeNamesString(true));
						soScheme[k] = o;	
					}
				}
				
				AutoMedType amType = new AutoMedString("string");
				Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), amType, soScheme, query, null);				
				SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
				mergeSchemaObjects.put(so, newObject);
				smerged = tempSchema;
			}
		}
		for (int i=0; i<allConstraintObjects.size(); i++) {
			SchemaObject so = (SchemaObject)allConstraintObjects.get(i);
			Object[] soScheme = so.getSchemeDefinition();
			for (int k=0; k<soScheme.length; k++) {
				Object o = soScheme[k];
				if (o instanceof SchemaObject) {
					SchemaObject tempObject = (SchemaObject)o;
					o = smerged.getSchemaObject(tempObject.getSchemeNamesString(true));
					soScheme[k] = o;	
				}
			}
			// A constraint that raises IntegrityException is reported and skipped, and the
			// remaining constraints are still added.
			try {
				Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(), soScheme, null, null);
				SchemaObject newObject = Transformation.getTransformation(smerged, tempSchema).getSchemaObject(tempSchema);
				mergeSchemaObjects.put(so, newObject);
				smerged = tempSchema;
			}
			catch (IntegrityException ie) {
				System.out.println("There was a problem "+ie.getMessage());
			}
		}
		return smerged;
	}
	
	// Private method to produce the s2 pathway for merged
	private void removes2Objects (ArrayList inputPathway) throws AutoMedException {
		
		// First remove all constraints from s2copy
		for (int i=0; i<allConstraintObjects.size(); i++) {
			// Constraints are deleted first, ahead of the objects their schemes refer to.
			SchemaObject so = (SchemaObject)allConstraintObjects.get(i);
			so = smerged.getSchemaObject(so.getSchemeNamesString(true));
			smerged = smerged.applyDeleteTransformation(so, null, null);
		}
		
		// Then have to remove link-nodals BEFORE all nodals in s2 are removed. OTHERWISE
		// there's no info as to where the link-nodal traverses to
		
		// get the nodal global path
		SchemaObject so = (SchemaObject)allNodalObjects.get(0);
		// The first nodal's qualifiers seed shrinkQuery, so allNodalObjects must not be empty.
		so = smerged.getSchemaObject(so.getSchemeNamesString(true));
		Transformation t = findAddTransformation(so, inputPathway);
		String tf = t.getFunction();
		String shrinkQuery = tf.substring(tf.indexOf("|")+1);
		
		// Extend the shrink query with generators for the link-nodals
		
		for (int i=0; i<allLinkNodalObjects.size(); i++) {
			so = (SchemaObject)allLinkNodalObjects.get(i);
			so = smerged.getSchemaObject(so.getSchemeNamesString(true));
			t = findAddTransformation(so, inputPathway);
			tf = t.getFunction();
			String query = tf.substring(tf.indexOf("|")+1);
			// The head here drops the leading "[" and the "|", so "[{d,e}|<<q>>" gives "{d,e}".
			String head = tf.substring(1,tf.indexOf("|"));
			String keyVariable = getPrincipalVariable(head, 2);
			if (head.contains("generateGID")) {
				SchemaObject s1Object = (SchemaObject)mergeSchemaObjects.get(so);
				SchemaObject[] refObject = s1Object.getReferencedSchemaObjects();
				SchemaObject parentObject = refObject[0];
				String parentGeneratorVariable = findGeneratorVariable(parentObject, query);
				// When the parent has a generator in the query, one generator over the merged
				// link-nodal is prepended; otherwise a generator over the parent is put in front
				// of it too.
				if (parentGeneratorVariable != null) {
					head = "{"+parentGeneratorVariable+","+so.getValue()+"}";
					shrinkQuery = head+"<-"+s1Object.getSchemeNamesString(true)+";"+shrinkQuery;
				}
				else {
					head = "{"+parentObject.getValue()+","+so.getValue()+"}";
					shrinkQuery = head+"<-"+s1Object.getSchemeNamesString(true)+";"+shrinkQuery;
					head = "{"+parentObject.getValue()+"}";
					shrinkQuery = head+"<-"+parentObject.getSchemeNamesString(true)+";"+shrinkQuery;
				}
			}
			else if (query.contains(keyVariable+"}<-")==false) {
				SchemaObject s1Object = (SchemaObject)mergeSchemaObjects.get(so);
				shrinkQuery = head+"<-"+s1Object.getSchemeNamesString(true)+";"+shrinkQuery;
			}
		}
		
		// Now remove the link-nodals
		for (int i=0; i<allLinkNodalObjects.size(); i++) {
			// Link-nodals whose head and parent head are both generated are kept, not deleted.
			boolean remove = true;
			so = (SchemaObject)allLinkNodalObjects.get(i);
			so = smerged.getSchemaObject(so.getSchemeNamesString(true));
			t = findAddTransformation(so, inputPathway);
			tf = t.getFunction();
			String head = tf.substring(0, tf.indexOf("|")+1);
			if (head.contains("generateGID")) {
				SchemaObject[] refObject = so.getReferencedSchemaObjects();
				SchemaObject parentObject = refObject[0];
				t = findAddTransformation(parentObject, inputPathway);
				tf = t.getFunction();
				// Parent head variables between "[{" and the "}" before "|", as in
				// addSMergedObjectsToS2.
				String parentVariable = tf.substring(2, tf.indexOf("|")-1);
				if (parentVariable.contains("generateGID")) {
					remove = false;
				}
				else {
					head = "[{"+parentVariable+","+so.getValue()+"}|";
				}
			}
			// Each deletion's extent is the object's head followed by the shared shrinkQuery built
			// above.
			String extent = head+shrinkQuery;
			if (remove) {
				smerged = smerged.applyDeleteTransformation(so, extent, null);
			}
		}
		// Now remove the nodals
		for (int i=0; i<allNodalObjects.size(); i++) {
			boolean remove = true;
			so = (SchemaObject)allNodalObjects.get(i);
			so = smerged.getSchemaObject(so.getSchemeNamesString(true));
			t = findAddTransformation(so, inputPathway);
			tf = t.getFunction();
			String head = tf.substring(0, tf.indexOf("|")+1);
			// Nodals whose head is generated are kept.
			if (head.contains("generateGID")) {
				remove = false;
			}
			String extent = head+shrinkQuery;
			if (remove) {
				smerged = smerged.applyDeleteTransformation(so, extent, null);
			}
		}
	}
	
	
	/**
	 * The merge method - builds a merged schema from two schemas and the pathway between them.
	 * 
	 * @param s1 The first schema
	 * @param s2 The second schema
	 * @param inputPathway List whose first element is the pathway from s1 to s2
	 * @return Two pathways, from the merged schema to s1 and from the merged schema to s2
	 * @throws AutoMedException If a transformation or repository access fails
	 */
	public Pathway[] merge(Schema s1, Schema s2, ArrayList inputPathway) throws AutoMedException {
		
		// The maps and extents are recreated on each call, so state from an earlier merge is not
		// carried over.
		mergeSchemaObjects = new HashMap();
		mergeSchemaObjectsReverse = new HashMap();
		extents = new HashMap();
		Pathway p = (Pathway)inputPathway.get(0);
		// The inverted copy is used for the second phase, which starts from s2.
		p = invert(p);
		ArrayList invertedPathway = new ArrayList();
		invertedPathway.add(p);
		
		// First phase: grow s1 with the s2 objects whose heads are generated.
		smerged = s1;
		categoriseObjects(s2);
		addNonDuplicateS2ToS1(inputPathway);
		Schema mergedComplete = smerged;
		// The path from s1 to the grown schema is wrapped in a pathway and stored in a local list.
		Schema[] pathway = s1.findShortestPath(smerged);
		Pathway S1toSmerged = Pathway.createPathway(pathway);
		ArrayList mapping = new ArrayList();
		mapping.add(S1toSmerged);
		// Paints the merged schema yellow.
		Color c = new Color(255, 255, 0);
		mergedComplete.setBackgroundColor(c);
		
		// Second phase restarts from s2, so renames and additions apply to s2's side.
		smerged = s2;
		renameS2Objects(s1, inputPathway);
		addNonDuplicateS1ToS2(invertedPathway);
		Schema s2merged = smerged;
		
		// Links the two grown schemas with an ident transformation whose function is set to
		// "(union)".
		mergedComplete.applyIdentTransformation(s2merged);
		Transformation t = Transformation.getKnownTransformation(mergedComplete, s2merged);
		t.setProperty("IQL_function", "(union)");
		
        Pathway[] result = new Pathway[2];
		Schema[] pathway1 = mergedComplete.findShortestPath(s1);
		// findAllPathways is used because the shortest route to s2 may go through s1.
		List allPaths = mergedComplete.findAllPathways(s2);
		Schema[] pathway2 = (Schema[])allPaths.get(0);
		// Use the other pathway if the first one to s2 passes through s1
		for (int i=0; i<pathway2.length; i++) {
			if (pathway2[i].equals(s1)) {
				pathway2 = (Schema[])allPaths.get(1);
				break;
			}
		}
		result[0] = Pathway.createPathway(pathway1);
        result[1] = Pathway.createPathway(pathway2);
        return result;
	}
}
