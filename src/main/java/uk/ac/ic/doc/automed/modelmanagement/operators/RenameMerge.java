package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * An implementation of the rename-merge operator.
 * <br>
 * Given schemas s1 and s2 with a transformation pathway between them, the non-duplicate objects of
 * both schemas are added to a merged schema, and pathways from the merged schema to s1 and to s2
 * are returned.
 */
public class RenameMerge extends Operator {

	// stores for each Transformation of a rename statement i applied to smerged
	// a mapping between the SchemaObject of the transformation of s1 to the current SchemaObject
	private HashMap mergeSchemaObjects;
	// stores for each Transformation of a rename statement i applied to smerged
	// a mapping between the current SchemaObject in the schema smerged and the SchemaObject of the 
	// transformation of s1
	private HashMap mergeSchemaObjectsReverse;
	/**
	 * Prefix given by addNodal to scheme entries equal to the object's value; value "person"
	 * becomes "merged_person".
	 */
	public static final String MERGE_PREFIX = "merged_";

	private Schema smerged;
	
	/**
	 * Adds a copy of a nodal to smerged and records it in mergeSchemaObjects, keyed by
	 * so.toString(). smerged then advances so the next add builds on it.
	 */
	private void addNodal(SchemaObject so) throws AutoMedException {
		Construct c = so.getConstruct();
		Object[] soScheme = so.getSchemeDefinition();	
		for (int k = 0; k < soScheme.length; k++) {
			if (soScheme[k].equals(so.getValue())) {
				soScheme[k] = MERGE_PREFIX+so.getValue();
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		// The extent of the new object is the source object's own scheme string.
		Schema tempSchema = smerged.applyAddTransformation(c,amType,soScheme,so.getSchemeNamesString(true),null);
		SchemaObject newObject =
				Transformation.getTransformation(smerged,tempSchema).getSchemaObject(tempSchema);
		mergeSchemaObjects.put(so.toString(),newObject);
		extents.put(so, newObject.getSchemeNamesString(true));
		smerged = tempSchema; 
	}
	
	private void extendNodal(SchemaObject so) throws AutoMedException {
		Construct c = so.getConstruct();
		Object[] soScheme = so.getSchemeDefinition();	
		for (int k = 0; k < soScheme.length; k++) {
			if (soScheme[k].equals(so.getValue())) {
				soScheme[k] = so.getValue();
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		Schema tempSchema = smerged.applyExtendTransformation(c,amType,soScheme,null,null);
		SchemaObject newObject =
				Transformation.getTransformation(smerged,tempSchema).getSchemaObject(tempSchema);
		mergeSchemaObjects.put(so.toString(),newObject);
		smerged = tempSchema; 
	}
	
	// adds the object to smerged, with its referenced objects replaced by their merged counterparts
	private void addLinkNodal(SchemaObject so) throws AutoMedException {
		String scheme = so.getSchemeNamesString(true);	
		Construct c = so.getConstruct();
		SchemaObject objectFromCurrentSchema = smerged.getSchemaObject(scheme);
		Object[] soScheme = objectFromCurrentSchema.getSchemeDefinition();	
		SchemaObject[] refObjects = objectFromCurrentSchema.getReferencedSchemaObjects();
		for (int j = 0; j < refObjects.length; j++) {
			// Referenced objects must already be in mergeSchemaObjects, so nodals go in before
			// links that use them. A missing key puts null into the scheme.
			SchemaObject mergeSchemaObject = (SchemaObject)mergeSchemaObjects.get(refObjects[j].toString());
			for (int k = 0; k < soScheme.length; k++) {
				if (soScheme[k].toString().equals(refObjects[j].toString())) {
					soScheme[k] = mergeSchemaObject;
				}
			}
		}
		AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
		Schema tempSchema = smerged.applyAddTransformation(c,amType,soScheme,scheme,null);
		SchemaObject newObject =
			Transformation.getTransformation(smerged,tempSchema).getSchemaObject(tempSchema);
		mergeSchemaObjects.put(objectFromCurrentSchema.toString(),newObject);		
		extents.put(so, newObject.getSchemeNamesString(true));
		smerged = tempSchema; 
	}

	// Needs to be done always after all nodals and links are added. If called inside other process, might lead to problems.
	private void addConstraint(SchemaObject so) throws AutoMedException {
		String scheme = so.getSchemeNamesString(true);	
		Construct c = so.getConstruct();
		SchemaObject objectFromCurrentSchema = smerged.getSchemaObject(scheme);
		Object[] soScheme = objectFromCurrentSchema.getSchemeDefinition();	
		SchemaObject[] refObjects = objectFromCurrentSchema.getReferencedSchemaObjects();
		for (int j = 0; j < refObjects.length; j++) {
			SchemaObject mergeSchemaObject = (SchemaObject)mergeSchemaObjects.get(refObjects[j].toString());
			for (int k = 0; k < soScheme.length; k++) {
				if (soScheme[k].toString().equals(refObjects[j].toString())) {
					soScheme[k] = mergeSchemaObject;
				}
			}
		}
		// Constraints get no type, no extent and no mapping entry.
		smerged = smerged.applyAddTransformation(c,soScheme,null,null);
	}
	
	// Rename the target objects of the transformations of the rename statements in the second schema
	// Pre: smerged is schema s2
	private void renameTargetObjects(ArrayList inputPathway) throws AutoMedException {
		Pathway p = (Pathway) inputPathway.get(0);
		Transformation[] trans = p.getTransformations();
		Schema[] schemas = p.getSchemas();
		for (int i = trans.length-1; i >= 0; i--) {
			Transformation t = trans[i]; 
			if (t.getActionFrom(schemas[i]) == 1 ||
				t.getActionFrom(schemas[i]) == 4) {
				SchemaObject so = t.getSchemaObject(schemas[i+1]);
				if (!smerged.contains(so.getSchemeNamesString(true))) {
					continue;
				}
				int constructClass = so.getConstruct().getConstructClass();
				if (constructClass == 4) {
					continue;
				}
				String quals = this.getQualifiers(t);
				String gens = getGenerators(quals);
				String head = this.getQueryHead(t);
				String pvar = getPrincipalVariable(head, constructClass); 				
				if (isPatternVariableInGens(pvar,gens)) {
					SchemaObject s1RefObject = extractHeadObjectFromQuery(constructClass,head,quals,schemas[i+1]);	
					Object[] s1Scheme = so.getSchemeDefinition();
	
					// A class 1 object takes the head object's scheme, or its first referenced
					// object's scheme if the head is not class 1. Otherwise only entries equal to
					// the value change: [a, b] with value b and head value c gives [a, c].
					if (so.getConstruct().getConstructClass() == 1) {
						if (s1RefObject.getConstruct().getConstructClass() != 1) {
							s1Scheme = s1RefObject.getReferencedSchemaObjects()[0].getSchemeDefinition();
						}
						else {
							s1Scheme = s1RefObject.getSchemeDefinition();						
						}
					}
					else {
						for (int k = 0; k < s1Scheme.length; k++) {
							if (s1Scheme[k].equals(so.getValue())) {
								s1Scheme[k] = s1RefObject.getValue();
							}
						}
					}
					// The rename must target smerged's own object, so it is looked up again by
					// scheme.
					so = smerged.getSchemaObject(so.getSchemeNamesString(true));
					smerged = smerged.applyRenameTransformation(so,s1Scheme);
				}
			}
		}
	}

	// Adds all non-duplicates to the merged schema and creates a mapping between nodals from
	// s1 to the merged schema.
	private void addNonDuplicates(ArrayList inputPathway, boolean secondTime) throws AutoMedException {
		Pathway p = (Pathway) inputPathway.get(0);
		Transformation[] trans = p.getTransformations();
		Schema[] schemas = p.getSchemas();
		
		for (int i = 0; i < trans.length; i++) {
			Transformation t = trans[i];
			if ( !(t.getActionFrom(schemas[i]) == 1) 
				&& !((t.getActionFrom(schemas[i]) == 4)) )
				continue;
			SchemaObject so = t.getSchemaObject(schemas[i+1]);
			int constructClass = so.getConstruct().getConstructClass();
			if (constructClass == 4) {
				continue;
			}
			String quals = this.getQualifiers(t);
			if (secondTime) {
				quals = renameRewrite(schemas[i+1], quals);
			}
			String head = getQueryHead(t);
			if (head == null)
				continue;
			String principalVar = getPrincipalVariable(head, constructClass); 
			String gens = getGenerators(quals);
			Object[] soScheme = null;
			// Only objects whose principal variable is absent from the generators are added. The
			// others count as duplicates.
			if (!isPatternVariableInGens(principalVar,gens)) {
				if (constructClass == 2) {
					soScheme = createLinkNodalScheme(head,quals,so,smerged);
				}
				else if (constructClass == 1) {
					soScheme = so.getSchemeDefinition();
				}
				String extent = null;
				// For a link with parent variable p, principal variable x and qualifiers q, this
				// gives "[{p,x}|q]".
				if (constructClass == 2)
					extent = "[{"+globalParentVar+","+principalVar+"}|"+quals+"]";
				else if (constructClass == 1)
					extent = "[{"+principalVar+"}|"+quals+"]";
				else if (constructClass == 4)
					extent = null;
				
				// Every added object takes the type of its source object.
				AutoMedType amType = new AutoMedString(so.getSchemaObjectTypeName());
				Schema tempSchema = smerged.applyAddTransformation(so.getConstruct(),amType,soScheme,extent,null);
				SchemaObject newObject =
					Transformation.getTransformation(smerged,tempSchema).getSchemaObject(tempSchema);
				// Unlike addNodal, keys here are the SchemaObjects themselves. The reverse map
				// goes from the new object back to the source one.
				mergeSchemaObjects.put(so,newObject);
				mergeSchemaObjectsReverse.put(newObject,so);
				smerged = tempSchema; 
			}
		}
	}
		
	// Pre-condition: the merge input pathway source schema must be equal to the transformation source
	// schema of one of the rename statements
	// The returned pathways lead from the merged schema to Schema s1 and to Schema s2 respectively.
	public Pathway[] merge(Schema s1, Schema s2, ArrayList mergeInputPathway) throws AutoMedException {
		// Maps are reset on each call, so one instance can merge repeatedly.
		mergeSchemaObjects = new HashMap();
		mergeSchemaObjectsReverse = new HashMap();
		extents = new HashMap();
		Pathway p = (Pathway) mergeInputPathway.get(0);
		p = invert(p);
		ArrayList invertedPathway = new ArrayList();
		invertedPathway.add(p);
		// The first pass starts from s1 and adds the non-duplicates found along the input pathway.
		smerged = s1;
		addNonDuplicates(mergeInputPathway, false);
		// smerged is the merged schema
		Schema mergedComplete = smerged;
		mergedComplete.setBackgroundColor(Color.YELLOW);
		// Need to rename duplicates in the second schema and then use the
		// rename information to rename duplicates in pathway2
		smerged = s2;
		renameTargetObjects(mergeInputPathway);
		// The renames form a path from s2 to the renamed schema, which becomes inputPathway for
		// the second pass.
		Schema[] pathway = s2.findShortestPath(smerged);
		Pathway renamePathway = Pathway.createPathway(pathway);
		inputPathway = new ArrayList();
		inputPathway.add(renamePathway);
		addNonDuplicates(invertedPathway, true);
		// Links the first-pass schema to the second-pass schema with the "(union)" query.
		mergedComplete.applyIdentTransformation(smerged);
		Transformation t = Transformation.getKnownTransformation(mergedComplete,smerged);
		String function = "(union)";
		t.setProperty("IQL_function",function);
		
		Pathway[] result = new Pathway[2];
		Schema[] pathway1 = mergedComplete.findShortestPath(s1);
		List allPaths = mergedComplete.findAllPathways(s2);
		// Of the pathways to s2, the first is used unless it passes through s1; then the second is
		// taken.
		Schema[] pathway2 = (Schema[]) allPaths.get(0);
		for (int i = 0; i < pathway2.length; i++) {
			if (pathway2[i].equals(s1)) {
				pathway2 = (Schema[]) allPaths.get(1);				
				break;
			}
		}
			
		result[0] = Pathway.createPathway(pathway1);
		result[1] = Pathway.createPathway(pathway2);
		return result;
	}
	
}
