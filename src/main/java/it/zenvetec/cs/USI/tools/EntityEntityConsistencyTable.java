/*
 * Checks whether a proposed set of relationship codes between the entities of two schemas agrees
 * with the relationships each schema has among its own entities. A fixed 6×6×6 boolean table,
 * filled once in the constructor, lists which triples of codes (AB, BC, AC) can hold together. The
 * array-based isConsistent walks every triple made of two entities from one schema and one from
 * the other. It takes AB from that schema's SameSchemaRelationshipsTable, takes BC and AC from the
 * flattened cross-schema matrix, and rejects the whole mapping at the first triple the table marks
 * false.
 */
package it.zenvetec.cs.USI.tools;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class EntityEntityConsistencyTable implements SemanticMappingConstants {
	
	
	// table[AB][BC][AC] is true when the three relationship codes can hold together
	private boolean table[][][];
	
	
	
	/**
	 * Every entry starts false by Java default, so only the triples set below are consistent; all
	 * codes must lie in 0..5.
	 */
	public EntityEntityConsistencyTable() {
		
		
		table = new boolean[6][6][6];

		table[0][0][0] = true;
		table[0][0][2] = true;
		table[0][0][3] = true;
		table[0][0][4] = true;
		table[0][0][5] = true;
		
		table[0][1][5] = true;

		table[0][2][1] = true;
		table[0][2][3] = true;

		table[0][3][0] = true;
		table[0][3][5] = true;

		table[0][4][0] = true;
		table[0][4][2] = true;
		table[0][4][4] = true;
		table[0][4][5] = true;

		table[0][5][0] = true;
		table[0][5][1] = true;
		table[0][5][2] = true;
		table[0][5][3] = true;
		table[0][5][4] = true;
		table[0][5][5] = true;

		// With AB = 1, each allowed entry has AC equal to BC, so the check passes only when the
		// two cross-schema codes agree.
		table[1][0][0] = true;

		table[1][1][1] = true;

		table[1][2][2] = true;

		table[1][3][3] = true;

		table[1][4][4] = true;

		table[1][5][5] = true;

		table[2][0][0] = true;
		table[2][0][5] = true;

		table[2][1][2] = true;

		table[2][2][2] = true;

		table[2][3][0] = true;
		table[2][3][1] = true;
		table[2][3][2] = true;
		table[2][3][3] = true;
		table[2][3][4] = true;
		table[2][3][5] = true;

		table[2][4][0] = true;
		table[2][4][2] = true;
		table[2][4][4] = true;
		table[2][4][5] = true;

		table[2][5][0] = true;
		table[2][5][5] = true;


		table[3][0][0] = true;
		table[3][0][3] = true;
		table[3][0][4] = true;
		table[3][0][5] = true;

		table[3][1][3] = true;

		table[3][2][1] = true;
		table[3][2][2] = true;
		table[3][2][3] = true;
		table[3][2][4] = true;

		table[3][3][3] = true;

		table[3][4][3] = true;
		table[3][4][4] = true;

		table[3][5][0] = true;
		table[3][5][3] = true;
		table[3][5][4] = true;
		table[3][5][5] = true;


		table[4][0][1] = true;
		table[4][0][2] = true;

		table[4][1][4] = true;

		table[4][2][2] = true;
		table[4][2][4] = true;

		table[4][3][0] = true;
		table[4][3][3] = true;
		table[4][3][4] = true;
		table[4][3][5] = true;

		table[4][4][0] = true;
		table[4][4][1] = true;
		table[4][4][2] = true;
		table[4][4][3] = true;
		table[4][4][4] = true;
		table[4][4][5] = true;

		table[4][5][1] = true;
		table[4][5][2] = true;

		
		// The AB = 5 block sets exactly the same triples as the AB = 0 block, so these two codes
		// act alike in the first position.
		table[5][0][0] = true;
		table[5][0][2] = true;
		table[5][0][3] = true;
		table[5][0][4] = true;
		table[5][0][5] = true;

		table[5][1][5] = true;

		table[5][2][1] = true;
		table[5][2][3] = true;

		table[5][3][0] = true;
		table[5][3][5] = true;

		table[5][4][0] = true;
		table[5][4][2] = true;
		table[5][4][4] = true;
		table[5][4][5] = true;

		table[5][5][0] = true;
		table[5][5][1] = true;
		table[5][5][2] = true;
		table[5][5][3] = true;
		table[5][5][4] = true;
		table[5][5][5] = true;
	}
	
	/**
	 * A plain lookup; any code outside 0..5 throws ArrayIndexOutOfBoundsException instead of
	 * returning false.
	 */
	public boolean isConsistent(int AB,int BC,int AC) {
		return table[AB][BC][AC];
	}
	
	/**
	 * schema is row-major with S1 entities as rows and S2 entities as columns, width entS2.length.
	 * For example, with 3 S2 entities, S1 entity 1 and S2 entity 2 sit at index 3*1+2 = 5.
	 */
	public boolean isConsistent(int[] schema,SchemaElement[] entS1,SchemaElement[] entS2,SameSchemaRelationshipsTable t1,SameSchemaRelationshipsTable t2) {
		int temp1,temp2;
		//checking s1ejrels s2erel
		for (int i=0;i<entS1.length;i++) {
			for (int j=0;j<entS2.length;j++) {
				// Skipping k == i avoids comparing an entity with itself. A side with one entity
				// adds no checks, and empty arrays make the method return true.
				for (int k=0;k<entS1.length;k++) if (k!=i) {
					if (!isConsistent(
							temp1=t1.compare(entS1[i].getSchemaObject(),entS1[k].getSchemaObject()),
							temp2=schema[entS2.length*k+j],schema[entS2.length*i+j])) {
						// Prints the raw numeric codes of the failing triple, then stops at that
						// first failure.
						System.out.println("Inc " + temp1 + " " + temp2 + " " + schema[entS2.length*i+j]);
						return false;
					}
				}
			}
		}
		//checking s2ejrels s1erel
		for (int i=0;i<entS2.length;i++) {
			for (int j=0;j<entS1.length;j++) {
				// This is the same check with S2's own relationships as AB. Here schema is read
				// with S1 entity j as the row and S2 entity as the column.
				for (int k=0;k<entS2.length;k++) if (k!=i) {
					if (!isConsistent(
							temp1=t2.compare(entS2[i].getSchemaObject(),entS2[k].getSchemaObject()),
							temp2=schema[entS2.length*j+k],schema[entS2.length*j+i])) {
						// Unlike the first loop, this message prints the codes as names resolved
						// through AbstractModule.frame.
						System.out.println("Inc " + AbstractModule.frame.getName(temp1) + " " + AbstractModule.frame.getName(temp2) + " " + AbstractModule.frame.getName(schema[entS2.length*j+i]));
						return false;
					}
				}
			}
		}
		// Reached only when every triple from both directions was found in the table.
		return true;
	}

}
