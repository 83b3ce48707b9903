package uk.ac.ic.doc.automed.matching.modules.intervals;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Averages;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/**
* This matcher type makes use of statistical information on the elements. Such information is in 
* the form of averages for each element.
*/
public class StatisticsModule extends AbstractModule{

	/*
	 * Maximum number of characters to count
	 */
	public static int MAX_CHARS = 200;

	/*
	 * Structure to store features (separators and punctuation marks to be matched)
	 */
	public static final char[] features = {' ',',',':', '@', '-', '(', ')'};

	/**
	 * Compares the stored averages of each pair. Equal averages with the same pattern give 300 to
	 * EQ and 700 to ignorance. Unequal averages with the same pattern rule out EQ only. Anything
	 * else is full ignorance.
	 */
	public StatisticsModule(SchemaElementPair[] pairs)
			throws UninstantiatedException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];		
		
		for(int i = 0; i < pairs.length; i++){
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
						
			Integer firstDtPattern = first.getDtPattern();
			Integer secondDtPattern = second.getDtPattern();
			
			Averages firstAverages = first.getAverages();
			Averages secondAverages = second.getAverages();
			
			Proposition p = new Proposition(frame); //for general ignorance
			p.setAll();
			
			MassPotential mp = new TreeMassPotential(frame);						
					
			if(firstAverages != null && secondAverages != null){
				// Averages are compared only when both elements have the same data type pattern;
				// otherwise the full frame keeps all 1000.
				if(firstDtPattern.equals(secondDtPattern)){
					 //same type of averages
					if(firstAverages.equals(secondAverages)){ //values are the same
						Proposition p1 = new Proposition(frame);
						p1.set(1);
						// A separate potential is built here, and continue skips the shared store
						// below so mp stays unused for this pair.
						MassPotential mp1 = new TreeMassPotential(frame);
						mp1.addEvidence(p,700);
						mp1.addEvidence(p1,300);
						ups[i] = new UncertainSchemaElementPair(pairs[i], mp1);		
						continue;
					}
					else if(!firstAverages.equals(secondAverages))
						p.unset(1);
				}
				
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
			else{ //averages missing for one of the two elements
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		}		
	
		setUSRs(ups);
	}
}
