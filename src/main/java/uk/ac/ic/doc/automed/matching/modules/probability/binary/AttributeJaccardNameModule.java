/*
 * Computes token Jaccard similarity between the names of the two elements in each pair and maps it
 * to a mild split of 1000 units of mass between COMPATIBLE and INCOMPATIBLE. INCOMPATIBLE never
 * gets more than half of the mass. The uncertain pairs are then passed to setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import com.wcohen.ss.Jaccard;
import com.wcohen.ss.api.StringWrapper;
import com.wcohen.ss.tokens.SimpleTokenizer;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class AttributeJaccardNameModule extends AbstractModule{

	public AttributeJaccardNameModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {
		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		
		for(int i = 0; i < pairs.length; i++){
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			String firstName = first.getName();
			String secondName = second.getName();
			
			Proposition pComp = new Proposition(frame);
			pComp.set(6); //'COMPATIBLE'
			Proposition pInc = new Proposition(frame);
			pInc.set(0); //'INCOMPATIBLE'
			MassPotential mp = new TreeMassPotential(frame);
			StringWrapper firstWrapper = jw.prepare(firstName);
			StringWrapper secondWrapper = jw.prepare(secondName);
			double score = jw.score(firstWrapper, secondWrapper);
		
			// Names scoring 0.8 give 600/400 and names scoring 0.5 give 550/450. A score of
			// exactly 0.4 or lower, including names with no shared tokens, gives an even 500/500
			// split.
			if(score > 0.7){
				mp.addEvidence(pComp, 600);
				mp.addEvidence(pInc, 400);
			}
			else if(score > 0.4){
				mp.addEvidence(pComp, 550);
				mp.addEvidence(pInc, 450);
			}
			else{
				mp.addEvidence(pComp, 500);
				mp.addEvidence(pInc, 500);
			}							
			
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);	
		}			
			
		setUSRs(ups);
	}

}
