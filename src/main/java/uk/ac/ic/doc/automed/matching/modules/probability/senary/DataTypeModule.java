package uk.ac.ic.doc.automed.matching.modules.probability.senary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/** This module finds out the relationship between different
 *  schema elements based on the inferred data patterns of their instances.
 *
 *  Outputs an Array of UncertainSchemaElementPair objects.
 */

public class DataTypeModule extends AbstractModule {
    Hashtable patterns = new Hashtable();

    /** Create a probabilistic module to calculate the relationship between
     *  each element pair.
     *
     *  @param pairs an array of SchemaElementPair instances
     */
    public DataTypeModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for(int i=0; i<pairs.length; i++) {            
            SchemaElement first = pairs[i].getFirstElement();
            SchemaElement second = pairs[i].getSecondElement();
            // getDtPattern returns an Integer. A null pattern on the first element makes the
            // equals test below throw NullPointerException.
            Integer firstPattern = first.getDtPattern();
            // Equality is tested before the NUMCHAR checks, so two NUMCHAR patterns go to the
            // equivalent branch.
            Integer secondPattern = second.getDtPattern();

            //Define singleton Mass sets...
            Proposition pEq = new Proposition(frame); pEq.set(1);
            Proposition pSup = new Proposition(frame); pSup.set(3);
            Proposition pSub = new Proposition(frame); pSub.set(2);
            Proposition pOver = new Proposition(frame); pOver.set(4);
            Proposition pDis = new Proposition(frame); pDis.set(5);
            Proposition pInc = new Proposition(frame); pInc.set(0);         
            //Holder of mass function
            MassPotential mp = new TreeMassPotential(frame);
            //Compare the character indeces...
            //Entire list arbitrary values except for strict numeric match!
            if(firstPattern.equals(secondPattern)) { //Equivalent or overlaps
                //Mass values 550, 100, 100, 100, 100, 50
				//Some belief to the remainder of set to make sure high for equiv
                mp.addEvidence(pEq,550); mp.addEvidence(pSup,100);
				mp.addEvidence(pSub,100); mp.addEvidence(pOver,100);
				mp.addEvidence(pDis,100); mp.addEvidence(pInc,50);
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            } else if(firstPattern == SchemaElement.NUMCHAR) {//Superset or overlaps
                //Mass values 700, 175, 175, 50
                //If first is more numeric then it is more specific therefore supset
                mp.addEvidence(pSup,700); mp.addEvidence(pOver,175);
                mp.addEvidence(pDis,175); mp.addEvidence(pInc,50);
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            } else if(secondPattern == SchemaElement.NUMCHAR) { //Subset or overlaps
                //Mass values 700, 175, 175, 50
                //If second is more numeric then it is more specific therefore subset
                mp.addEvidence(pSub,700); mp.addEvidence(pOver,175);
                mp.addEvidence(pDis,175); mp.addEvidence(pInc,50);
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            } else if(firstPattern == SchemaElement.ELSE && secondPattern == SchemaElement.CHAR) { //subset or overlaps
                //Mass values 500, 100, 100, 100, 100, 100
                //If first is less specific, but equiv, sup, over, dis are possible.
		        //Some belief to the remainder of set
                mp.addEvidence(pSub,500); mp.addEvidence(pEq,100);
				mp.addEvidence(pSup,100); mp.addEvidence(pOver,100);
				mp.addEvidence(pDis,100); mp.addEvidence(pInc,100); 
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            } else if(firstPattern == SchemaElement.CHAR && secondPattern == SchemaElement.ELSE) { //Superset or overlaps
                //Mass values 500, 100, 100, 100, 100, 100
                //If second is less specific, but equiv, sub, over, dis are possible
		        //Some belief to the remainder of set
		        mp.addEvidence(pSup,500); mp.addEvidence(pEq,100);
				mp.addEvidence(pSub,100); mp.addEvidence(pOver,100);
				mp.addEvidence(pDis,100); mp.addEvidence(pInc,100);
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            } else { // Unlikely equiv or sub or super, but possibly disjoint
                //Mass values 700, 300
                mp.addEvidence(pInc,700); mp.addEvidence(pDis,300);
				// Any other pair of unequal patterns ends here, with no mass on pEq, pSub, pSup or
				// pOver.
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            }
		}
		setUSRs(ups);
    }
}
