/*
 * Scores each schema element pair by the Jaccard similarity of the two element names, tokenized
 * with the default simple tokenizer, and turns that score into a mass potential over six
 * propositions of the inherited frame. The score picks one of three fixed weightings, and each
 * result is wrapped with its pair and passed to setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.senary;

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

public class JaccardNameModule extends AbstractModule {

	public JaccardNameModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		//scan through the list of pairs,
		//create a uload of probabilistic matches,
		//pass them up to the set of USRS
		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];

		for(int i=0;i<pairs.length;i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();

			String firstName = first.getName();
			String secondName = second.getName();

			//for now, initailise probabilities
			Proposition pEq = new Proposition(frame);
            pEq.set(1);
            Proposition pSup = new Proposition(frame);
            pSup.set(3);
            Proposition pSub = new Proposition(frame);
            pSub.set(2);
            Proposition pOver = new Proposition(frame);
            pOver.set(4);
            Proposition pDis = new Proposition(frame);
            pDis.set(5);
            Proposition pInc = new Proposition(frame);
            pInc.set(0);

            // A new potential is made for each pair, so evidence never builds up across pairs.
            MassPotential mp = new TreeMassPotential( frame );

			StringWrapper firstWrapper = jw.prepare(firstName);
			StringWrapper secondWrapper = jw.prepare(secondName);

			double score = jw.score(firstWrapper,secondWrapper);

			// Each weighting sums to 1000. For example, 250+4*175+50 here, or 5*180+100 in the
			// middle branch, where a score of 0.5 would land.
			if(score > 0.7) {
				mp.addEvidence(pEq,250);	
				mp.addEvidence(pSub,175);	
				mp.addEvidence(pSup,175);	
				mp.addEvidence(pOver,175);	
				mp.addEvidence(pDis,175);
				mp.addEvidence(pInc,50);
			}
			else if(score > 0.4) {
				mp.addEvidence(pEq,180);	
				mp.addEvidence(pSub,180);	
				mp.addEvidence(pSup,180);	
				mp.addEvidence(pOver,180);	
				mp.addEvidence(pDis,180);
				mp.addEvidence(pInc,100);
			}
			else {
				mp.addEvidence(pInc,170);	
				mp.addEvidence(pDis,166);
				mp.addEvidence(pOver,166);
				mp.addEvidence(pSub,166);
				mp.addEvidence(pSup,166);	
				mp.addEvidence(pEq,166);	
			}

			ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
		}
	
		setUSRs(ups);

	}
}
