package uk.ac.ic.doc.automed.matching.modules.intervals;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Range;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/**
 * Turns the interval relation between the value ranges of each pair into mass over the relation
 * frame. Each branch splits exactly 1000 units of mass, and no single relation ever gets more than
 * 600 of them.
 */
public class PrecisionModule extends AbstractModule{

	public PrecisionModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {
		// Results keep the order of the input pairs, one entry per index.
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		
		for(int i = 0; i < pairs.length; i++){
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();		
			Integer firstDtPattern = first.getDtPattern(); 
			Integer secondDtPattern = second.getDtPattern();
			Range firstLengthRange = first.getLengthRange(); 
			Range secondLengthRange = second.getLengthRange();
			Range firstNumRange = first.getNumRange();
			Range secondNumRange = second.getNumRange();
			
			//propositional variables to check which interval relation holds between the two schema elements
			Proposition pEq = new Proposition(frame);
			pEq.set(1); //'EQ'
			Proposition pSup = new Proposition(frame);
			pSup.set(3); //'SUP'
			Proposition pSub = new Proposition(frame);
			pSub.set(2); //'SUB'
			Proposition pOver = new Proposition(frame);
			pOver.set(4); //'OVER'
			Proposition pDis = new Proposition(frame);
			pDis.set(5); //'DIS'
			Proposition pInc = new Proposition(frame);
			pInc.set(0); //'INCOMPATIBLE'
			
			MassPotential mp = new TreeMassPotential(frame);
			// Putting mass on the full frame expresses no preference among the relations.
			Proposition p = new Proposition(frame);; //used when no ranges are available (general ignorance)
			p.setAll();
			
			if(firstLengthRange != null && secondLengthRange != null){//check if the schema elements have defined length ranges on the extents
				// Only codes 1 to 5 are matched below, on the same scale as the propositions (1
				// EQ, 2 SUB, 3 SUP, 4 OVER, 5 DIS). Any other value adds no evidence for this
				// pair.
				int lengthRelIndex = firstLengthRange.compare(secondLengthRange); //compute the relation between the extents			
				
				// Different patterns still use the length relation, with the same weights as CHAR
				// and NUMCHAR. For example, SUB gives 500 to SUB, 400 to {OVER, DIS, INCOMPATIBLE}
				// and 100 to {SUP, EQ}.
				if(!firstDtPattern.equals(secondDtPattern)){
				
					// Disjoint extents never put mass on DIS alone: 700 goes to {INCOMPATIBLE,
					// DIS} and 300 to the four overlapping relations.
					if(lengthRelIndex == 5){ //DIS
						Proposition pID = new Proposition(frame);
						pID.set(0); //INCOMPATIBLE
						pID.set(5); //DIS
						mp.addEvidence(pID, 700);
						Proposition pESSO = new Proposition(frame);
						pESSO.set(1); //EQ
						pESSO.set(2); //SUB
						pESSO.set(3); //SUP
						pESSO.set(4); //OVER
						mp.addEvidence(pESSO, 300);
					}
					else if(lengthRelIndex == 4){ //OVER
						mp.addEvidence(pOver, 450);
						Proposition pDI = new Proposition(frame);
						pDI.set(5); //DIS
						pDI.set(0); //INCOMPATIBLE
						mp.addEvidence(pDI, 350);
						Proposition pSSE = new Proposition(frame);
						pSSE.set(2); //SUB
						pSSE.set(3); //SUP
						pSSE.set(1); //EQ
						mp.addEvidence(pSSE, 200);
					}
					
					else if(lengthRelIndex == 2){ //SUB					
						mp.addEvidence(pSub, 500);
						Proposition pODI = new Proposition(frame);
						pODI.set(4); //OVER
						pODI.set(5); //DIS
						pODI.set(0); //INCOMPATIBLE
						mp.addEvidence(pODI, 400);
						Proposition pES = new Proposition(frame);
						pES.set(3); //SUP
						pES.set(1); //EQ
						mp.addEvidence(pES, 100);
					}
					
					else if(lengthRelIndex == 3){ //SUP
						mp.addEvidence(pSup, 500);
						Proposition pODI = new Proposition(frame);
						pODI.set(4); //OVER
						pODI.set(5); //DIS
						pODI.set(0); //INCOMPATIBLE
						mp.addEvidence(pODI, 400);
						Proposition pES = new Proposition(frame);
						pES.set(2); //SUB
						pES.set(1); //EQ
						mp.addEvidence(pES, 100);
					}
					
					else if(lengthRelIndex == 1){
						// Equal extents give EQ 600 and all other relations 400 together, so
						// equality is never certain from ranges alone.
						mp.addEvidence(pEq, 600);
						Proposition pSSODI = new Proposition(frame);
						pSSODI.set(2); //SUB
						pSSODI.set(3); //SUP
						pSSODI.set(4); //OVER
						pSSODI.set(5); //DIS
						pSSODI.set(0); //INCOMPATIBLE
						mp.addEvidence(pSSODI, 400);
					}					
				}
				else { //both elements have the same data type pattern
					// For NUM, numeric ranges replace lengths and lengthRelIndex is ignored. Only
					// the length ranges were null-checked, so numeric ranges must be set on NUM
					// elements.
					if(firstDtPattern == SchemaElement.NUM){ 
						//process analogously to text lengths, but use numerical ranges instead
						int numRelIndex = firstNumRange.compare(secondNumRange);
						if(numRelIndex == 5){ //DIS
							Proposition pID = new Proposition(frame);
							pID.set(0); //INCOMPATIBLE
							pID.set(5); //DIS
							mp.addEvidence(pID, 700);
							Proposition pESSO = new Proposition(frame);
							pESSO.set(1); //EQ
							pESSO.set(2); //SUB
							pESSO.set(3); //SUP
							pESSO.set(4); //OVER
							mp.addEvidence(pESSO, 300);
						}
						else if(numRelIndex == 4){ //OVER
							mp.addEvidence(pOver, 450);
							Proposition pDI = new Proposition(frame);
							pDI.set(5); //DIS
							pDI.set(0); //INCOMPATIBLE
							mp.addEvidence(pDI, 350);
							Proposition pSSE = new Proposition(frame);
							pSSE.set(2); //SUB
							pSSE.set(3); //SUP
							pSSE.set(1); //EQ
							mp.addEvidence(pSSE, 200);
						}
						
						else if(numRelIndex == 3){ //SUP					
							mp.addEvidence(pSup, 500);
							Proposition pODI = new Proposition(frame);
							pODI.set(4); //OVER
							pODI.set(5); //DIS
							pODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pODI, 400);
							Proposition pES = new Proposition(frame);
							pES.set(2); //SUB
							pES.set(1); //EQ
							mp.addEvidence(pES, 100);
						}
						
						else if(numRelIndex == 2){ //SUB
							mp.addEvidence(pSub, 500);
							Proposition pODI = new Proposition(frame);
							pODI.set(4); //OVER
							pODI.set(5); //DIS
							pODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pODI, 400);
							Proposition pES = new Proposition(frame);
							pES.set(3); //SUP
							pES.set(1); //EQ
							mp.addEvidence(pES, 100);
						}
						
						else if(numRelIndex == 1){ //EQ
							mp.addEvidence(pEq, 600);
							Proposition pSSODI = new Proposition(frame);
							pSSODI.set(2); //SUB
							pSSODI.set(3); //SUP
							pSSODI.set(4); //OVER
							pSSODI.set(5); //DIS
							pSSODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pSSODI, 400);
						}
					}				
					else if(firstDtPattern == SchemaElement.CHAR || firstDtPattern == SchemaElement.NUMCHAR){
									
						if(lengthRelIndex == 5){ //DIS
							Proposition pID = new Proposition(frame);
							pID.set(0); //INCOMPATIBLE
							pID.set(5); //DIS
							mp.addEvidence(pID, 700);
							Proposition pESSO = new Proposition(frame);
							pESSO.set(1); //EQ
							pESSO.set(2); //SUB
							pESSO.set(3); //SUP
							pESSO.set(4); //OVER
							mp.addEvidence(pESSO, 300);
						}
						else if(lengthRelIndex == 4){ //OVER
							mp.addEvidence(pOver, 450);
							Proposition pDI = new Proposition(frame);
							pDI.set(5); //DIS
							pDI.set(0); //INCOMPATIBLE
							mp.addEvidence(pDI, 350);
							Proposition pSSE = new Proposition(frame);
							pSSE.set(2); //SUB
							pSSE.set(3); //SUP
							pSSE.set(1); //EQ
							mp.addEvidence(pSSE, 200);
						}
						
						else if(lengthRelIndex == 2){ //SUB					
							mp.addEvidence(pSub, 500);
							Proposition pODI = new Proposition(frame);
							pODI.set(4); //OVER
							pODI.set(5); //DIS
							pODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pODI, 400);
							Proposition pES = new Proposition(frame);
							pES.set(3); //SUP
							pES.set(1); //EQ
							mp.addEvidence(pES, 100);
						}
						
						else if(lengthRelIndex == 3){ //SUP
							mp.addEvidence(pSup, 500);
							Proposition pODI = new Proposition(frame);
							pODI.set(4); //OVER
							pODI.set(5); //DIS
							pODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pODI, 400);
							Proposition pES = new Proposition(frame);
							pES.set(2); //SUB
							pES.set(1); //EQ
							mp.addEvidence(pES, 100);
						}
						
						else if(lengthRelIndex == 1){
							mp.addEvidence(pEq, 600);
							Proposition pSSODI = new Proposition(frame);
							pSSODI.set(2); //SUB
							pSSODI.set(3); //SUP
							pSSODI.set(4); //OVER
							pSSODI.set(5); //DIS
							pSSODI.set(0); //INCOMPATIBLE
							mp.addEvidence(pSSODI, 400);
						}					
					}
						
				}
				
				// Also reached when no relation code matched.
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);	
			}
			else{ //no length intervals for one of the two elements
				// All 1000 on the whole frame is total ignorance, so this module leaves the
				// combined belief for the pair unchanged.
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);	
			}			 		
		}			
			
		// Hands the per-pair potentials to the base module.
		setUSRs(ups);
	}
}
