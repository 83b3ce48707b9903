/*
 * Scores each schema element pair by Jaccard token similarity of the two element names. The score
 * is mapped into one of three fixed comp/inc mass splits, and the uncertain pairs go to setUSRs in
 * input order.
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

public class JaccardNameModule extends AbstractModule {

	public JaccardNameModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		// Shared by every pair; Jaccard compares the token sets of the two names and returns a
		// value from 0 to 1.
		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			String firstName = first.getName(), secondName = second.getName();
			
			Proposition pComp = new Proposition(frame);
			pComp.set(6); // "comp"
			Proposition pInc = new Proposition(frame);
			pInc.set(0); // "inc"
			
			// A new potential per pair keeps the mass assignments independent.
			MassPotential mp = new TreeMassPotential(frame);
			StringWrapper firstWrapper = jw.prepare(firstName), secondWrapper = jw.prepare(secondName);
			double score = jw.score(firstWrapper, secondWrapper);
			// Thresholds are strict. For example, a score of 0.5 gives 600/400, exactly 0.7 also
			// gives 600/400, and 0.4 or lower gives the even 500/500 split.
			if(score>0.7){
				mp.addEvidence(pComp, 800);
				mp.addEvidence(pInc, 200);
			}else if(score>0.4){
				mp.addEvidence(pComp, 600);
				mp.addEvidence(pInc, 400);
			}else{
				mp.addEvidence(pComp, 500);
				mp.addEvidence(pInc, 500);
			}
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		// ups holds one result per input pair, in the same order.
		setUSRs(ups);
	}

}
