/*
 * Scores each schema element pair by comparing the two elements' data-type patterns. The outcome
 * becomes a mass potential that splits 1000 units between pComp and pInc. Every pair receives
 * evidence, and the array goes to setUSRs at the end.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class DataTypeModule extends AbstractModule {

	Hashtable patterns = new Hashtable(); 
	
	public DataTypeModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];				
		
		for (int i=0;i<pairs.length;i++) {
			SchemaElement first  = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			Integer firstPattern = first.getDtPattern();
			Integer secondPattern = second.getDtPattern();
			
			Proposition pComp = new Proposition(frame);
			pComp.set(6);
			Proposition pInc = new Proposition(frame);
			pInc.set(0);
				
			MassPotential mp = new TreeMassPotential(frame);  

			// The checks run in order: equal patterns give pComp 600. Otherwise, NUMCHAR on either
			// side gives 550 and ELSE against CHAR in either order gives 525. Any other mismatch,
			// such as NUM against CHAR, leans to pInc with 800 against 200.
			if (firstPattern.equals(secondPattern)) { 
				
				mp.addEvidence(pComp,600f);
				mp.addEvidence(pInc,400f);
				
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}
			else {				
				// NUMCHAR is tested before the ELSE and CHAR cases, so NUMCHAR against ELSE also
				// gets 550.
				if (firstPattern==SchemaElement.NUMCHAR) {
					
					mp.addEvidence(pComp,550f);
					mp.addEvidence(pInc,450f);
										
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
				else if (secondPattern==SchemaElement.NUMCHAR) {
					
					mp.addEvidence(pComp,550f);
					mp.addEvidence(pInc,450f);
										
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
				
				else if (firstPattern==SchemaElement.ELSE&&secondPattern==SchemaElement.CHAR) {
								
					mp.addEvidence(pComp,525f);
					mp.addEvidence(pInc,475f);
										
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);					
				}
				else if (firstPattern==SchemaElement.CHAR&&secondPattern==SchemaElement.ELSE) {

					mp.addEvidence(pComp,525f);
					mp.addEvidence(pInc,475f);
										
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
				else {

					mp.addEvidence(pInc,800f);
					mp.addEvidence(pComp,200f);
										
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);										
				}
			}
		}
	
		setUSRs(ups);
	}
}
