/*
 * For each schema element pair, this builds a belief mass potential over six propositions from
 * instance evidence, then passes the resulting uncertain pairs to setUSRs. When both elements have
 * instances, five sampled instances from each side are scored with Jaccard token similarity
 * against every joined instance of the other side. How many scores exceed 0.8, and otherwise the
 * mean scores, choose one fixed mass table. getFullInstances joins each instance with its attached
 * elements' values, getRandomInstance does the same for one sampled index, and scoreInstance
 * returns the best match. Pairs where either side has no instances get a near-uniform table.
 */
package uk.ac.ic.doc.automed.matching.modules.intervals;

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

public class JaccardExistenceModule extends AbstractModule {

	public JaccardExistenceModule(SchemaElementPair[] pairs)
			throws UninstantiatedException, MatchException {

		Jaccard jaccard = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];

		String[] tempFirstFullInstances = null;
		SchemaElement tempFirst = null;

		// caches the full instances of each second element
		HashMap map = new HashMap();

		// The output array is index-aligned with pairs, so ups[i] always describes pairs[i], and
		// every path below fills it.
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			System.out.println(first + " " + second);

			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();

			String[] firstFullInstances = null;
			// Only the most recent first element is cached, so the reuse helps only when
			// consecutive pairs share the same first element; otherwise the joined instances are
			// rebuilt.
			if (tempFirst != null && first.equals(tempFirst)) {
				firstFullInstances = tempFirstFullInstances;
			} else {
				firstFullInstances = getFullInstances(first);
				tempFirstFullInstances = firstFullInstances;
				tempFirst = first;
			}

			String[] secondFullInstances = null;
			// Second elements are cached for the whole run in a map keyed by the element's
			// equals/hashCode, because they can recur in any order.
			if (!map.containsKey(second)) {
				secondFullInstances = getFullInstances(second);
				map.put(second, secondFullInstances);
			} else {
				secondFullInstances = (String[]) map.get(second);
			}

			String[] firstInstances = first.getInstances();
			String[] secondInstances = second.getInstances();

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
			// Sampling needs at least one instance on each side, since getRandomInstance indexes
			// into the instance arrays.
			if (numFirst > 0 && numSecond > 0) {

				boolean forward = false;
				boolean backward = false;
				int forwardNum = 0;
				int backwardNum = 0;
				int numOfInstances = 5;
				double forwardAv = 0;
				double backwardAv = 0;

				// The count of five samples is also hard-coded in the checks below (forwardNum ==
				// 5, backwardNum < 5), so changing numOfInstances requires changing those too.
				for (int j = 0; j < numOfInstances; j++) {
					String randomInstanceFirst = getRandomInstance(first, true);
					String randomInstanceSecond = getRandomInstance(second,
							true);

					double forwardN = scoreInstance(jaccard,
							randomInstanceFirst, secondFullInstances);

					double backwardN = scoreInstance(jaccard,
							randomInstanceSecond, firstFullInstances);

					forwardAv = forwardAv + forwardN;
					backwardAv = backwardAv + backwardN;
					// Each side is counted separately, so, for example, sample scores 0.9, 0.3,
					// 0.85, 0.2, 0.95 give forwardNum = 3 and set forward to true.
					if (forwardN > 0.8)
						forwardNum++;
					if (backwardN > 0.8)
						backwardNum++;

					forward = (forward || forwardN > 0.8);
					backward = (backward || backwardN > 0.8);

				}

				// The averages are used only when no sample scored above 0.8 on either side.
				backwardAv = backwardAv / (double) numOfInstances;
				forwardAv = forwardAv / (double) numOfInstances;

				// Every table in this branch has masses that sum to 1000, as do all the others in
				// this constructor, e.g. 525+150+150+150+25.
				if (forward && backward) {

					// Since both flags are true here, equal counts mean forwardNum is between 1
					// and 5; only a full 5-of-5 match in both directions selects the pEq-heavy
					// table.
					if (forwardNum == backwardNum) {
						if (forwardNum == 5) {
							// likely virtual class
							mp.addEvidence(pEq, 525);
							mp.addEvidence(pSub, 150);
							mp.addEvidence(pSup, 150);
							mp.addEvidence(pOver, 150);
							mp.addEvidence(pInc, 25);

						} else {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);
						}

					} else if (forwardNum > backwardNum) {
						// likely subclass
						if (forwardNum == 5) {
							// very likely
							mp.addEvidence(pSub, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);

						} else {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);
						}

					} else if (forwardNum < backwardNum) {
						// likely superclass
						if (backwardNum == 5) {
							// very likely
							mp.addEvidence(pSup, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);

						} else {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);

						}

					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				} else if (forward) {
					if (!backward) {
						if (forwardNum < 5) {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);

						} else {
							// likely subclass
							mp.addEvidence(pSub, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);

						}

					}
				} else if (backward) {
					if (!forward) {

						if (backwardNum < 5) {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);

						} else {
							// likely superclass
							mp.addEvidence(pSup, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);

						}

					}
				} else {
					// no intersection

					System.out.println("jaccard average scores: "
							+ forwardAv + " " + backwardAv);
					// Tiers are checked in order: both means above 0.2, then both exactly 0, then
					// both at least 0.1, else the rest. For example, 0.15 and 0.3 fall to the
					// third tier, while 0.05 and 0.3 fall to the last.
					if (forwardAv > 0.2 && backwardAv > 0.2) {
						mp.addEvidence(pDis, 400);
						mp.addEvidence(pInc, 168);
						mp.addEvidence(pOver, 108);
						mp.addEvidence(pSup, 108);
						mp.addEvidence(pSub, 108);
						mp.addEvidence(pEq, 108);
					} else if (forwardAv == 0 && backwardAv == 0) {
						mp.addEvidence(pDis, 200);
						mp.addEvidence(pInc, 600);
						mp.addEvidence(pOver, 50);
						mp.addEvidence(pSup, 50);
						mp.addEvidence(pSub, 50);
						mp.addEvidence(pEq, 50);
					} else if (!(forwardAv < 0.1) && !(backwardAv < 0.1)) {
						mp.addEvidence(pDis, 162);
						mp.addEvidence(pInc, 250);
						mp.addEvidence(pOver, 147);
						mp.addEvidence(pSup, 147);
						mp.addEvidence(pSub, 147);
						mp.addEvidence(pEq, 147);
					} else {
						mp.addEvidence(pDis, 180);
						mp.addEvidence(pInc, 300);
						mp.addEvidence(pOver, 130);
						mp.addEvidence(pSup, 130);
						mp.addEvidence(pSub, 130);
						mp.addEvidence(pEq, 130);
					}

				}
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else {
				// 175 + 5·165 = 1000, spread almost evenly, since there is no instance evidence.
				mp.addEvidence(pInc, 175);
				mp.addEvidence(pDis, 165);
				mp.addEvidence(pOver, 165);
				mp.addEvidence(pSup, 165);
				mp.addEvidence(pSub, 165);
				mp.addEvidence(pEq, 165);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}

		}

		setUSRs(ups);
	}

	/**
	 * Returns the first score above 0.8 without scanning further, otherwise the highest score
	 * seen, e.g. scores 0.3, 0.9 return 0.9 at the second entry, while 0.3, 0.5 return 0.5; an
	 * empty array returns 0.
	 */
	public double scoreInstance(AbstractStringDistance distanceMetric,
			String instance, String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);

		double max = 0;

		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);

			double score = distanceMetric.score(s1, s2);
			if (score > 0.8)
				return score;
			if (max < score)
				max = score;
		}
		return max;
	}

	/**
	 * Same threshold test as scoreInstance, reduced to a yes/no answer.
	 */
	public boolean containsInstance(AbstractStringDistance distanceMetric,
			String instance, String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);

		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);

			double score = distanceMetric.score(s1, s2);
			if (score > 0.8)
				return true;
		}
		return false;
	}

	// below is the case of when the whole instance is considered, as a
	// shingle...
	private String getRandomInstance(SchemaElement se, boolean complete)
			throws MatchException {
		// A single index is used for both this element and its attached elements, so each attached
		// element needs at least as many instances as this one.
		int numOfInstances = se.numOfInstances();
		int randomIndex = Util.random(numOfInstances);
		String[] seInstances = se.getInstances();
		SchemaElement attachedElements[] = se.getAttachedElements();
		String instance = "";
		// With attached values "b" and "c" and own value "a", the result is "b+c+a"; with complete
		// false it is just "a".
		if (complete) {
			for (int i = 0; i < attachedElements.length; i++) {
				instance = instance
						+ attachedElements[i].getInstances()[randomIndex] + "+";
			}
		}
		instance = instance + seInstances[randomIndex];
		return instance;

	}

	/**
	 * Builds one joined string per instance of se, in se's order, with the element's own value
	 * first, e.g. "a+b+c"; with no attached elements each entry ends in a trailing "+", e.g. "a+".
	 */
	private String[] getFullInstances(SchemaElement se) {
		// this works in a similar way to the above
		String[] seInstances = se.getInstances();
		SchemaElement attachedElements[] = se.getAttachedElements();
		ArrayList result = new ArrayList();

		String tempInstance = null;
		for (int i = 0; i < seInstances.length; i++) {

			tempInstance = seInstances[i];
			String instance = "";
			instance = instance + seInstances[i] + "+";
			for (int j = 0; j < attachedElements.length; j++) {
				instance = instance + attachedElements[j].getInstances()[i];
				if (j != attachedElements.length - 1)
					instance = instance + "+";
			}
			result.add(instance);
		}

		return (String[]) result.toArray(new String[0]);
	}

}
