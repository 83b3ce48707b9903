/*
 * For each schema element pair, the two element names are scored with Jaccard token similarity,
 * and the score picks one of three fixed mass tables over the six propositions. The resulting
 * uncertain pairs go to setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.intervals;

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
	public JaccardNameModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {

		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			String firstName = first.getName();
			String secondName = second.getName();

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

			MassPotential mp = new TreeMassPotential(frame);

			Proposition p = new Proposition(frame);

			// p covers the whole frame, so putting all mass on it in the low-score case expresses
			// no preference.
			p.setAll();
			StringWrapper firstWrapper = jw.prepare(firstName);
			StringWrapper secondWrapper = jw.prepare(secondName);
			// For example, a score of 0.8 takes the first branch, 0.5 the second, and 0.4 or below
			// the last.
			double score = jw.score(firstWrapper, secondWrapper);

			// very similar names do not imply equality; they can also overlap
			if (score > 0.7) {
				mp.addEvidence(pEq, 500);
				// pSSOD sets indexes 2 to 5, leaving out 1 (pEq) and 0 (pInc), which get their own
				// masses; 500 + 400 + 100 = 1000.
				Proposition pSSOD = new Proposition(frame);
				pSSOD.set(2);
				pSSOD.set(3);
				pSSOD.set(4);
				pSSOD.set(5);
				mp.addEvidence(pSSOD, 400);
				mp.addEvidence(pInc, 100);

			} else if (score > 0.4) {
				// incompleteness is given its own evidence explicitly
				Proposition pESSOD = new Proposition(frame);
				// pESSOD sets indexes 1 to 5, which leaves out only 0, and pInc gets the other 300
				// of the 1000.
				pESSOD.set(1);
				pESSOD.set(2);
				pESSOD.set(3);
				pESSOD.set(4);
				pESSOD.set(5);
				mp.addEvidence(pESSOD, 700);
				mp.addEvidence(pInc, 300);
			} else {
				mp.addEvidence(p, 1000);
			}
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		setUSRs(ups);
	}
}
