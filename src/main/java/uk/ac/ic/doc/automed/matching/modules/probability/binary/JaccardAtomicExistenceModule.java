/*
 * Builds, for each schema element pair, a belief mass split between "comp" and "inc" from how
 * closely the two elements' atomic instance values match under Jaccard token similarity. For every
 * pair it draws five random values from each side. Each value is scored against all instance
 * values of the other side in both directions, and the mass assignment depends on whether any
 * score beat 0.8 or, failing that, on the average scores. The resulting uncertain pairs are handed
 * to setUSRs in the same order as the input pairs.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaccard;
import com.wcohen.ss.api.StringWrapper;
import com.wcohen.ss.tokens.SimpleTokenizer;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.HashMap;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class JaccardAtomicExistenceModule extends AbstractModule {

	public JaccardAtomicExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException{
		// One Jaccard instance serves all pairs; its score compares token sets and lies between 0
		// and 1.
		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		String[] tempFirstFullInstances = null;
		SchemaElement tempFirst = null;
		HashMap<SchemaElement, String[]> map = new HashMap<SchemaElement, String[]>();
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();

			int numFirst = first.numOfInstances(), numSecond = second.numOfInstances();
			String[] firstInstances = first.getInstances();
			String[] secondInstances = second.getInstances();

			Proposition pComp = new Proposition(frame);
			pComp.set(6); // "comp"
			Proposition pInc = new Proposition(frame);
			pInc.set(0); // "inc"

			// A fresh potential per pair keeps evidence from one pair out of the next.
			MassPotential mp = new TreeMassPotential(frame);
			// If either element has no instances, no sampling happens and the pair gets the even
			// 500/500 split below.
			if (numFirst > 0 && numSecond > 0) {
				boolean forward = false, backward = false;
				// max is the number of sampling rounds, not a score; it is also the divisor for
				// the averages.
				int forwardNum = 0, backwardNum = 0, max = 5;
				double forwardAv = 0, backwardAv = 0;
				// Each round draws a new random own value (complete is false, so no attached
				// values) from each side. Forward scores a first-element value against all second
				// instances, and backward does the reverse.
				for (int j = 0; j < max; j++) {
					String randomInstanceFirst = getRandomInstance(first, false), 
					randomInstanceSecond = getRandomInstance(second, false);
					double forwardN = scoreInstance(jw, randomInstanceFirst, secondInstances), backwardN = scoreInstance(jw, randomInstanceSecond, firstInstances);
					forwardAv += forwardN;
					backwardAv += backwardN;
					// The counters record how many of the five rounds scored above 0.8; each flag
					// is true exactly when its counter is above zero.
					if (forwardN > 0.8)
						forwardNum++;
					if (backwardN > 0.8)
						backwardNum++;

					forward = forward || (forwardN > 0.8);
					backward = backward || (backwardN > 0.8);
				}
				// Averages include rounds that stopped early above 0.8. For example, scores 0.9,
				// 0.1, 0.1, 0.0, 0.0 average to 0.22.
				backwardAv /= max;
				forwardAv /=max;

				// Every branch inside this block adds 950 to comp and 50 to inc, so the counts do
				// not change the result here.
				if (forward == true && backward == true) { 
					// These elements are likely to be compatible
					if (forwardNum == backwardNum) {
						if (forwardNum == 5) {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						} else {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						}
					}
					else if (forwardNum > backwardNum) {
						if (forwardNum == 5) {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						} else {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						}
					}
					else if (forwardNum < backwardNum) {
						if (backwardNum == 5) {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						} else {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						}
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
				else {
					// One of them is false, TO-DO
					if (forward == true && backward == false) {
						if (forwardNum < 5) {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						} else {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						}
					}
					else if (forward == false && backward == true) {
						if (backwardNum < 5) {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						} else {
							mp.addEvidence(pComp, 950.0);
							mp.addEvidence(pInc, 50.0);
						}
					}
					else if (forward == false && backward == false) {
						// Both are false, TO-DO
						System.out.println("jaccard average scores: "+forwardAv+" "+backwardAv);
						// Reached only when no round in either direction beat 0.8. For example,
						// averages 0.25 and 0.3 give 600/400.
						if (forwardAv > 0.2 && backwardAv > 0.2){ 
							mp.addEvidence(pComp, 600.0);
							mp.addEvidence(pInc, 400.0);
						}
						else if (forwardAv < 0.1 || backwardAv < 0.1){
							mp.addEvidence(pComp, 300.0);
							mp.addEvidence(pInc, 700.0);
						}
						else{
							mp.addEvidence(pComp, 400.0);
							mp.addEvidence(pInc, 600.0);
						}
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
			}
			else {
				mp.addEvidence(pComp, 500.0);
				mp.addEvidence(pInc, 500.0);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		}
		// ups has one entry per input pair, and every path above fills it.
		setUSRs(ups);
	}

	// Best score of the instance against the others, stopping at the first one above 0.8
	public double scoreInstance(AbstractStringDistance distanceMetric, String instance, String[] instances) {
		// The target is prepared once and each candidate is prepared inside the loop. An empty
		// array returns 0.0. Because it returns at the first score above 0.8, candidates 0.85 then
		// 0.95 yield 0.85.
		StringWrapper s1 = distanceMetric.prepare(instance);
		double max = 0.0;
		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			double score = distanceMetric.score(s1, s2);
			if (score > 0.8) {
				return(score);
			}
			if (max < score) {
				max = score;
			}
		}
		return(max);
	}

	/**
	 * True exactly when some candidate scores above 0.8, which matches scoreInstance returning
	 * more than 0.8 for the same arguments; an empty array gives false.
	 */
	public boolean containsInstance(AbstractStringDistance distanceMetric, String instance, String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);
		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			if (distanceMetric.score(s1, s2) > 0.8) {
				return(true);
			}
		}
		return(false);
	}

	/**
	 * With complete set, each attached element's value at the same index is prepended with a
	 * trailing "+". For example, attached values A and B with own value x give "A+B+x"; without
	 * complete the result is just "x".
	 */
	private String getRandomInstance(SchemaElement se, boolean complete) throws MatchException {
		int numOfInstances = se.numOfInstances();
		// The same index reads every attached element's instance array, so each of those arrays
		// must be at least as long as this element's.
		int randomIndex = Util.random(numOfInstances);
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		String instance = "";
		if (complete) {
			for (int i = 0; i < attachedElements.length; i++) {
				instance += attachedElements[i].getInstances()[randomIndex] + "+";
			}
		}
		instance += seInstances[randomIndex];
		return(instance);
	}

	/**
	 * Returns one string per own instance, in order, as the own value first and then the attached
	 * values at that index joined by "+". For example, "x+A+B"; with no attached elements it is
	 * "x+".
	 */
	private String[] getFullInstances(SchemaElement se) {
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		ArrayList<String> result = new ArrayList<String>();
		String tempInstance = null;
		for (int i = 0; i < seInstances.length; i++) {
			tempInstance = seInstances[i];
			String instance = "";
			instance += seInstances[i] + "+";
			for (int j = 0; j < attachedElements.length; j++) {
				instance += attachedElements[j].getInstances()[i];
				if (j != attachedElements.length - 1) {
					instance += "+";
				}
			}
			result.add(instance);
		}
		return(result.toArray(new String[0]));
	}

}
