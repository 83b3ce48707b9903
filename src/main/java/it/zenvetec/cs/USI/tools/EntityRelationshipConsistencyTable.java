/*
 * Decides whether mappings between two schemas' relationships agree with the mappings between the
 * entities those relationships connect. The array-based isConsistent walks every pair of
 * relationships. For each pair it reads three codes from one flat int array: the relationship pair
 * and its two entity pairs. It passes these codes, with both sides' cardinality bounds, to the
 * code-based isConsistent. That method settles the INC, DIS and INT cases itself and sends the
 * rest to a CardinalityChecker chosen from a three-dimensional table filled once by the
 * constructor.
 */
package it.zenvetec.cs.USI.tools;

import it.zenvetec.cs.USI.checker.CC00Eq00Eq;
import it.zenvetec.cs.USI.checker.CC00Eq0_Eq;
import it.zenvetec.cs.USI.checker.CC00Eq_0Eq;
import it.zenvetec.cs.USI.checker.CC00__EqEq;
import it.zenvetec.cs.USI.checker.CC0_Eq00Eq;
import it.zenvetec.cs.USI.checker.CC0_Eq0_Eq;
import it.zenvetec.cs.USI.checker.CC0_EqEqEq;
import it.zenvetec.cs.USI.checker.CC0_Eq_0Eq;
import it.zenvetec.cs.USI.checker.CC0_Lt0_Lt;
import it.zenvetec.cs.USI.checker.CC0_LtLtLt;
import it.zenvetec.cs.USI.checker.CC0_LtLtLtNotB11;
import it.zenvetec.cs.USI.checker.CC0_Lt__Lt;
import it.zenvetec.cs.USI.checker.CCEqEq00__;
import it.zenvetec.cs.USI.checker.CCEqEq0_Eq;
import it.zenvetec.cs.USI.checker.CCEqEqEqEq;
import it.zenvetec.cs.USI.checker.CCEqEq_0Eq;
import it.zenvetec.cs.USI.checker.CCGtGtGtGtNotA11NotB11;
import it.zenvetec.cs.USI.checker.CCGtGt_0Gt;
import it.zenvetec.cs.USI.checker.CCGtGt_0GtNotA11;
import it.zenvetec.cs.USI.checker.CCGtGt__Gt;
import it.zenvetec.cs.USI.checker.CCLtLt0_Lt;
import it.zenvetec.cs.USI.checker.CCLtLt0_LtNotA11;
import it.zenvetec.cs.USI.checker.CCLtLtLtLtNotA11NotB11;
import it.zenvetec.cs.USI.checker.CCLtLt__Lt;
import it.zenvetec.cs.USI.checker.CC_0Eq00Eq;
import it.zenvetec.cs.USI.checker.CC_0Eq0_Eq;
import it.zenvetec.cs.USI.checker.CC_0EqEqEq;
import it.zenvetec.cs.USI.checker.CC_0Eq_0Eq;
import it.zenvetec.cs.USI.checker.CC_0GtGtGt;
import it.zenvetec.cs.USI.checker.CC_0GtGtGtNotB11;
import it.zenvetec.cs.USI.checker.CC_0Gt_0Gt;
import it.zenvetec.cs.USI.checker.CC_0Gt__Gt;
import it.zenvetec.cs.USI.checker.CC__GtGtGt;
import it.zenvetec.cs.USI.checker.CC__Gt_0Gt;
import it.zenvetec.cs.USI.checker.CC__Gt__Gt;
import it.zenvetec.cs.USI.checker.CC__Lt0_Lt;
import it.zenvetec.cs.USI.checker.CC__LtLtLt;
import it.zenvetec.cs.USI.checker.CC__Lt__Lt;
import it.zenvetec.cs.USI.checker.CardinalityChecker;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class EntityRelationshipConsistencyTable implements SemanticMappingConstants {
	
	/**
	 * Indexed as [first entity-pair code][second entity-pair code][relationship code] using the
	 * SemanticMappingConstants values 0 to 5, hence size 6 in each dimension.
	 */
	private CardinalityChecker[][][] table = new CardinalityChecker[6][6][6];

	/**
	 * Fills the 48 cells where both entity codes are EQ, SUB, SUP or INT and the relationship code
	 * is EQ, SUB or SUP; every other cell stays null, and isConsistent returns before it would
	 * index one of those.
	 */
	public EntityRelationshipConsistencyTable(){
		table[EQ][EQ][EQ] = new CCEqEqEqEq();
		table[EQ][EQ][SUB] = new CCLtLtLtLtNotA11NotB11();
		table[EQ][EQ][SUP] = new CCGtGtGtGtNotA11NotB11();
		table[EQ][SUB][EQ] = new CCEqEq0_Eq();
		table[EQ][SUB][SUB] = new CCLtLt__Lt();
		table[EQ][SUB][SUP] = new CCGtGt_0Gt();
		table[EQ][SUP][EQ] = new CCEqEq_0Eq();
		table[EQ][SUP][SUP] = new CCGtGt__Gt();
		table[EQ][SUP][SUB] = new CCLtLt0_Lt();
		table[EQ][INT][EQ] = new CCEqEq00__();
		table[EQ][INT][SUB] = new CCLtLt0_LtNotA11();
		table[EQ][INT][SUP] = new CCGtGt_0GtNotA11();
		table[SUB][EQ][EQ] = new CC0_EqEqEq();
		table[SUB][EQ][SUB] = new CC__LtLtLt();
		table[SUB][EQ][SUP] = new CC_0GtGtGt();
		table[SUB][SUB][EQ] = new CC_0Eq_0Eq();
		table[SUB][SUB][SUB] = new CC__Lt__Lt();
		table[SUB][SUB][SUP] = new CC_0Gt_0Gt();
		table[SUB][SUP][EQ] = new CC_0Eq0_Eq();
		table[SUB][SUP][SUB] = new CC__Lt0_Lt();
		table[SUB][SUP][SUP] = new CC_0Gt__Gt();
		table[SUB][INT][EQ] = new CC_0Eq00Eq();
		table[SUB][INT][SUB] = new CC__Lt0_Lt();
		table[SUB][INT][SUP] = new CC_0Gt_0Gt();
		table[SUP][EQ][EQ] = new CC_0EqEqEq();
		table[SUP][EQ][SUB] = new CC0_LtLtLt();
		table[SUP][EQ][SUP] = new CC__GtGtGt();
		table[SUP][SUB][EQ] = new CC0_Eq_0Eq();
		table[SUP][SUB][SUB] = new CC0_Lt__Lt();
		table[SUP][SUB][SUP] = new CC__Gt_0Gt();
		table[SUP][SUP][EQ] = new CC0_Eq0_Eq();
		table[SUP][SUP][SUP] = new CC__Gt__Gt();
		table[SUP][SUP][SUB] = new CC0_Lt0_Lt();
		table[SUP][INT][EQ] = new CC0_Eq00Eq();
		table[SUP][INT][SUB] = new CC0_Lt0_Lt();
		table[SUP][INT][SUP] = new CC__Gt_0Gt();
		table[INT][EQ][EQ] = new CC00__EqEq();
		table[INT][EQ][SUB] = new CC0_LtLtLtNotB11();
		table[INT][EQ][SUP] = new CC_0GtGtGtNotB11();
		table[INT][SUB][EQ] = new CC00Eq_0Eq();
		table[INT][SUB][SUB] = new CC0_Lt__Lt();
		table[INT][SUB][SUP] = new CC_0Gt_0Gt();
		table[INT][SUP][EQ] = new CC00Eq0_Eq();
		table[INT][SUP][SUP] = new CC_0Gt__Gt();
		table[INT][SUP][SUB] = new CC0_Lt0_Lt();
		table[INT][INT][EQ] = new CC00Eq00Eq();
		table[INT][INT][SUB] = new CC0_Lt0_Lt();
		table[INT][INT][SUP] = new CC_0Gt_0Gt();
	}

	/**
	 * The bounds arrive grouped per schema but are handed to check interleaved as lower A, upper
	 * A, lower B, upper B, each schema-1 value before its schema-2 value.
	 */
	public boolean isConsistent(int A1A2, int B1B2, int R1R2, int lA1, int uA1, int lB1, int uB1 ,int lA2, int uA2, int lB2, int uB2){
		// A relationship code of INC (0) is accepted whatever the entity codes are.
		if(R1R2==0)
			return true;
		
		// Otherwise an INC entity pair makes the combination inconsistent.
		if((A1A2==0||B1B2==0))
			return false;		
		
		//if A1A2=DIS, then R1R2=DIS
		if(A1A2==DIS||B1B2==DIS){
			// Tested before the DIS/INT shortcut below, so DIS entities paired with an INT
			// relationship are rejected.
			return R1R2==DIS;
		}
		else 
			if(R1R2==DIS||R1R2==INT)
				return true;
		//not INC, not DIS, not INT
		return table[A1A2][B1B2][R1R2].check(lA1, lA2, uA1, uA2, lB1, lB2, uB1, uB2);
	}

	/*
	 * assumption relS1.length=relS2.length entS1.length==entS2.length
	 */
	//return true if consistent; stops at the first inconsistency found
	public boolean isConsistent(int[] schema, ObjectIndexes[] relS1, ObjectIndexes[] relS2, 
			SchemaElement[] entS1, SchemaElement[] entS2) {
		boolean inc=false;
		outer:
		for(int i=0;i<relS1.length;i++)
			for(int j=0;j<relS2.length;j++){
				// Relationship-pair codes come first in schema, then entity-pair codes offset past
				// them, both row-major with the schema-1 index as row; with 2 relationships and 3
				// entities per schema, relationship indexes 1 and 0 give relIndex 1*2+0=2, and
				// entity indexes 2 and 1 give ent1Pair 2*3+1+4=11.
				int relIndex=relS1[i].getT1()*relS1.length+relS2[j].getT1(); //Rel1Rel2
				int ent1Pair=(relS1[i].getT2()*entS1.length+relS2[j].getT2())+(relS1.length*relS2.length); //Ent1Pair1Ent1Pair2
				int ent2Pair=(relS1[i].getT3()*entS1.length+relS2[j].getT3())+(relS1.length*relS2.length); 

				if(!
						isConsistent(schema[ent1Pair],schema[ent2Pair],schema[relIndex], 
								relS1[i].getLA(), relS1[i].getUA(), relS1[i].getLB(),relS1[i].getUB(), 
								relS2[j].getLA(),relS2[j].getUA(),relS2[j].getLB(),relS2[j].getUB())){
					inc=true;
					System.out.println("INC: "+AbstractModule.frame.getName(schema[ent1Pair])+" "+AbstractModule.frame.getName(schema[ent2Pair])+" "+AbstractModule.frame.getName(schema[relIndex]));
					// The labelled break leaves both loops at the first failure, so later pairs go
					// unchecked and at most one INC line is printed.
					break outer;
				}
			}
		return !inc;
	}
}
