package it.zenvetec.cs.USI.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class SameSchemaRelationshipsTable {

	Map nodes=new HashMap();

	/**
	 * builds the parent/child hierarchy of the schema from its foreign keys
	 */
	public SameSchemaRelationshipsTable(Schema s) {
		ArrayList tables = new ArrayList(); //names of the tables

		// for each object in Schema
		SchemaObject[] objs = s.getSchemaObjects();
		for (int i = 0; i < objs.length; i++) {
			// The target of a foreign key becomes the parent of its source, so a source compares
			// as SUB of what it references.
			if (objs[i].getConstruct().getName().equals("foreign_key")) {
				 // get the list of source and target element 
				Object[] o = objs[i].getSchemeDefinition();			
				
				InternalSemanticRelationshipNode n1;
				//put in internal nodes map
				if((n1=(InternalSemanticRelationshipNode)nodes.get(((SchemaObject) o[1]).toString()))==null){ //o[1] couple source
					n1=new InternalSemanticRelationshipNode(((SchemaObject) o[1]).toString());
					nodes.put(((SchemaObject) o[1]).toString(), n1);
				}				
				InternalSemanticRelationshipNode n2;
				if((n2=(InternalSemanticRelationshipNode)nodes.get(((SchemaObject) o[4]).toString()))==null){ //o[4] couple target
					n2=new InternalSemanticRelationshipNode(((SchemaObject) o[4]).toString());
					nodes.put(((SchemaObject) o[4]).toString(), n2);
				}
				
				//add children to parent
				n2.addChild(n1);
				n1.addParent(n2);			
				
			} else if (objs[i].getConstruct().getName().equals("table")) {
				Object[] table = objs[i].getSchemeDefinition();
				tables.add(table[0]);
			}
		}

	}
	
	/**
	 * Both names must be an end of some foreign key. Otherwise the lookup returns null and this
	 * throws NullPointerException.
	 */
	int compare(SchemaObject name1, SchemaObject name2){
		return ((InternalSemanticRelationshipNode)nodes.get(name1.toString()))
			.getSemanticRelationship((InternalSemanticRelationshipNode)nodes.get(name2.toString()));
	}

}
