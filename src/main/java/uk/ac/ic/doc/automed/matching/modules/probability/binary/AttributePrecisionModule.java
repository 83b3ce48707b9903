/*
 * Scores each schema element pair by comparing the two elements' length ranges, numeric ranges and
 * value magnitudes. Each result is a mass potential that splits 1000 units of evidence between the
 * pComp and pInc propositions. Length ranges gate the whole test. When the data-type patterns
 * differ, or are both CHAR or NUMCHAR, the result of comparing the length ranges picks the split.
 * When both patterns are NUM, the numeric ranges decide instead, with a magnitude check on the
 * first statistic of each element's averages. The filled array goes to the inherited setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Range;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class AttributePrecisionModule extends AbstractModule {
	
	// number of divisions by 10 needed to bring the value down to 1 or less
	private int base ( double num ) {
		// Example: 250 becomes 25, then 2.5, then 0.25, so the count is 3; any value of 1 or less,
		// negatives included, returns 0.
		double temp = num;
		int count = 0;
		while (temp>1) {
			temp /= 10;
			count++;
		}
		return count;
	}
	
	public AttributePrecisionModule (SchemaElementPair[] pairs) throws UninstantiatedException{ 
		
		
		// Holds one result per input pair at the same index; setUSRs receives the whole array
		// after the loop.
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];		
		
		for (int i=0;i<pairs.length;i++) { 
			
			SchemaElement first  =  pairs[i].getFirstElement();
			SchemaElement second =  pairs[i].getSecondElement();
			
			Integer firstDtPattern = first.getDtPattern();
			Integer secondDtPattern = second.getDtPattern();
				
			Range firstLengthRange = null; 
			Range secondLengthRange = null; 
			
			Range firstNumRange = null;
			Range secondNumRange = null;
			
			firstLengthRange = first.getLengthRange();
			secondLengthRange = second.getLengthRange();
			firstNumRange = first.getNumRange();
			secondNumRange = second.getNumRange();
			
			int lengthRelIndex = 0;
							
			// pComp, pInc and the potential are rebuilt for every pair over the inherited frame,
			// and each pair of addEvidence calls below adds up to 1000.
			Proposition pComp = new Proposition(frame);
			pComp.set(6);
			Proposition pInc = new Proposition(frame);
			pInc.set(0);	
					
			MassPotential mp = new TreeMassPotential(frame);  		
																						
			// Without a length range on both sides there is nothing to compare, so the evidence is
			// split evenly and the pair is stored here rather than at the end of the else branch.
			if (firstLengthRange==null||secondLengthRange==null) {				
				mp.addEvidence(pInc,500);
				mp.addEvidence(pComp,500);	
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp); 					
			}
			else {
				lengthRelIndex = firstLengthRange.compare(secondLengthRange);
			
				// For different patterns, lower compare results favour pComp more: 1 gives 650, 2
				// and 3 give 600, 4 gives 550 and 5 an even split; any other result adds no
				// evidence.
				if (!firstDtPattern.equals(secondDtPattern)) { 
					if (lengthRelIndex == 5) {
						mp.addEvidence(pInc,500);
						mp.addEvidence(pComp,500);					
					}
					else if (lengthRelIndex==4) {
						mp.addEvidence(pComp,550);
						mp.addEvidence(pInc,450);
					}
					else if (lengthRelIndex==2) {
						mp.addEvidence(pComp,600);						
						mp.addEvidence(pInc,400);
					}					
					else if (lengthRelIndex==3) {
						mp.addEvidence(pComp,600);						
						mp.addEvidence(pInc,400);
					}
					else if (lengthRelIndex==1) {
						mp.addEvidence(pComp,650);						
						mp.addEvidence(pInc,350);
					}
				}		 
				else if (firstDtPattern==SchemaElement.NUM) { 
					int numRelIndex = 0;
					numRelIndex = firstNumRange.compare(secondNumRange);
					
					// Magnitudes are checked only for a compare result of 5; e.g. averages 50 and
					// 4000 give bases 2 and 4, so diff is 2 and pInc gets 550 against 450.
					if (numRelIndex==5) {
						
						double firstAvg = first.getAverages().getStats()[0];
						double secondAvg = second.getAverages().getStats()[0];
						
						System.out.println("PREC: "+first+" "+second+" - "+firstAvg+" "+secondAvg);
						
						int firstBase = base(firstAvg);
						int secondBase = base(secondAvg);																
					
						int diff = Math.abs(firstBase-secondBase);
						
						if (diff==0) { 
							mp.addEvidence(pInc,450);
							mp.addEvidence(pComp,550);
						}
						else if (diff<2) { 
							mp.addEvidence(pInc,500);
							mp.addEvidence(pComp,500);
						}
						else if (diff<3) {
							mp.addEvidence(pInc,550);
							mp.addEvidence(pComp,450);
						}
						else {
							mp.addEvidence(pInc,600);
							mp.addEvidence(pComp,400);
						}																
					}
					else if (numRelIndex==4) {
						mp.addEvidence(pInc,450);
						mp.addEvidence(pComp,550);						 
					}
					else if (numRelIndex==3) {
						mp.addEvidence(pInc,400);
						mp.addEvidence(pComp,600);						
					}
					else if (numRelIndex==2) {
						mp.addEvidence(pInc,400);
						mp.addEvidence(pComp,600);						
					}
					else if (numRelIndex==1) {
						mp.addEvidence(pInc,350);
						mp.addEvidence(pComp,650);						
					}																				
				}
				else if (firstDtPattern==SchemaElement.CHAR||firstDtPattern==SchemaElement.NUMCHAR) {   				 	
					if (lengthRelIndex == 5) {
						mp.addEvidence(pInc,500);
						mp.addEvidence(pComp,500);					
					}
					else if (lengthRelIndex==4) {
						mp.addEvidence(pComp,550);
						mp.addEvidence(pInc,450);
					}
					else if (lengthRelIndex==2) {
						mp.addEvidence(pComp,600);						
						mp.addEvidence(pInc,400);
					}
					else if (lengthRelIndex==3) {
						mp.addEvidence(pComp,600);						
						mp.addEvidence(pInc,400);
					}
					else if (lengthRelIndex==1) {
						mp.addEvidence(pComp,650);						
						mp.addEvidence(pInc,350);
					}							
				}	
								
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}	
		}
		
		setUSRs(ups);
			
	}
}
