package uk.ac.ic.doc.automed.matching.modules.probability.senary;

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

/**
 * For each pair, draws five random instances from each side and scores them with token Jaccard
 * against the other side's full instance strings. The hit counts become evidence over six
 * propositions, and the results go to setUSRs in the same order as pairs.
 */
public class JaccardExistenceModule extends AbstractModule {

	public JaccardExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException {
		//scan through the list of pairs,
		//create a uload of probabilistic matches,
		//pass them up to the set of USRS
		Jaccard jaccard = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		// Indexed like pairs; every branch below fills ups[i], so no slot stays null.
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		//a schema may have many attributes.
		//we don't want to have to re-compute the full attributes for each schema
		//so remember the last one.. this is temporary
		String[] tempFirstFullInstances = null;
		// Reuse only happens when consecutive pairs share an equal first element, so pairs grouped
		// by first element avoid rebuilding its full instances.
		SchemaElement tempFirst = null;
		// Second elements are cached for the whole run, keyed by their equals and hashCode.
		HashMap	map = new HashMap();

		for(int i=0;i<pairs.length;i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			//temp
			System.out.println(first+" "+second);

			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();

			String[] firstFullInstances = null;

			if(tempFirst!=null && first.equals(tempFirst))
				firstFullInstances = tempFirstFullInstances;
			else {
				firstFullInstances = getFullInstances(first);
				tempFirstFullInstances = firstFullInstances;
				tempFirst = first;
			}
			String[] secondFullInstances = null;

			if(!map.containsKey(second)) {
				secondFullInstances = getFullInstances(second);
				map.put(second,secondFullInstances);
			}
			else
				secondFullInstances = (String[])map.get(second);
			first.getInstances();
			second.getInstances();
			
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

            // A fresh potential for each pair. Every branch below adds weights summing to 1000,
            // e.g. 525+150+150+150+25.
            MassPotential mp = new TreeMassPotential( frame );

			// Sampling needs at least one instance on both sides; otherwise the near-uniform split
			// at the end applies.
			if(numFirst > 0 && numSecond > 0) {
				//randomly get instances from each set and see what their closest pairing is
				//note, dont repeat randomInstance outside of this env!
				boolean forward = false;
				boolean backward = false;
				int forwardNum = 0;
				int backwardNum = 0;
				// The "== 5" and "< 5" tests below hard-code this sample count, so they must
				// change with it.
				int max = 5;
				double forwardAv = 0;
				double backwardAv = 0;

				// Draws are independent, so the same instance can be sampled more than once.
				for(int j=0;j<max;j++) {
					String randomInstanceFirst = getRandomInstance(first,true);
					String randomInstanceSecond = getRandomInstance(second, true);

					//for this particular instance, is it decided if it exists or not in the set?
					double forwardN = scoreInstance(jaccard,randomInstanceFirst,secondFullInstances);
					double backwardN = scoreInstance(jaccard,randomInstanceSecond,firstFullInstances);

					forwardAv += forwardN;
					backwardAv += backwardN;

					// 0.8 is the same cut-off at which scoreInstance stops early, so any returned
					// score above it counts as a hit.
					if(forwardN > 0.8)
						forwardNum++;
					if(backwardN > 0.8)
						backwardNum++;

					// After the loop, forward is true exactly when forwardNum > 0, and likewise
					// for backward.
					forward = forward || forwardN > 0.8;
					backward = backward || backwardN > 0.8;
				}
				// Mean over all five samples, misses included. For example, scores 0.9, 0.3, 0, 0,
				// 0 give 0.24.
				backwardAv = backwardAv / max;
				forwardAv = forwardAv / max;

				if(forward && backward) {
					//could compute/normalize the difference between the two but ya dont need to
					if(forwardNum == backwardNum) {

						// Five hits each way weighs mostly toward pEq. Fewer equal hits weigh
						// toward pOver.
						if(forwardNum == 5) {
							mp.addEvidence(pEq,525);	
				        	mp.addEvidence(pSub,150);	
				        	mp.addEvidence(pSup,150);	
				        	mp.addEvidence(pOver,150);	
				        	mp.addEvidence(pInc,25);
						}
						else {
							mp.addEvidence(pOver,650);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pDis,25);	
				        	mp.addEvidence(pSub,25);	
				        	mp.addEvidence(pSup,25);	
				        	mp.addEvidence(pEq,25);
						}
					}
					else if(forwardNum > backwardNum) {
						//s2 i a subset
						if(forwardNum == 5) {
							mp.addEvidence(pSub,620);	
				        	mp.addEvidence(pOver,220);	
				        	mp.addEvidence(pInc,85);	
				        	mp.addEvidence(pSup,25);
				        	// pInc gets evidence twice here, 85 and 25, which keeps the total at
				        	// 1000.
				        	mp.addEvidence(pInc,25);	
				        	mp.addEvidence(pDis,25);
						}
						else {
							mp.addEvidence(pOver,650);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pDis,25);	
				        	mp.addEvidence(pSub,25);	
				        	mp.addEvidence(pSup,25);	
				        	mp.addEvidence(pEq,25);
						}
					}
					else if(forwardNum < backwardNum) {
						//s1 is a subset
						if(backwardNum == 5) {
							mp.addEvidence(pSup,620);	
				        	mp.addEvidence(pOver,220);	
				        	mp.addEvidence(pInc,85);	
				        	mp.addEvidence(pSub,25);
				        	mp.addEvidence(pInc,25);	
				        	mp.addEvidence(pDis,25);
						}
						else {
							mp.addEvidence(pOver,650);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pDis,25);	
				        	mp.addEvidence(pSub,25);	
				        	mp.addEvidence(pSup,25);	
				        	mp.addEvidence(pEq,25);
						}
					}

					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
				else {
					// Hits in one direction only. Five of five favours the subset proposition for
					// that direction; fewer favours pOver.
					if(forward && !backward) {
						if(forwardNum < 5) {
							mp.addEvidence(pOver,650);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pDis,25);	
				        	mp.addEvidence(pSub,25);	
				        	mp.addEvidence(pSup,25);	
				        	mp.addEvidence(pEq,25);	
						}
						else {
							mp.addEvidence(pSub,620);	
				        	mp.addEvidence(pOver,220);	
				        	mp.addEvidence(pInc,85);	
				        	mp.addEvidence(pSup,25);
				        	mp.addEvidence(pInc,25);	
				        	mp.addEvidence(pDis,25);
						}
					}
					else if(!forward && backward) {
						if(backwardNum < 5) {
							mp.addEvidence(pOver,650);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pDis,25);	
				        	mp.addEvidence(pSub,25);	
				        	mp.addEvidence(pSup,25);	
				        	mp.addEvidence(pEq,25);
						}
						else {							
							mp.addEvidence(pSup,620);	
				        	mp.addEvidence(pOver,220);	
				        	mp.addEvidence(pInc,85);	
				        	mp.addEvidence(pSub,25);
				        	mp.addEvidence(pInc,25);	
				        	mp.addEvidence(pDis,25);							
						}
					}
					else if(!forward && !backward) {
						//if the average of the jaccard metrics are high then there may be overlap
						//else there may be disjoint
						System.out.println("jaccard average scores: "+forwardAv+" "+backwardAv);
						// Branch order matters. Both above 0.2 is tested first, then both exactly
						// 0, then either below 0.1. For example, 0.15 and 0.05 land in the third
						// branch, and 0.15 and 0.12 in the last.
						if(forwardAv > 0.2 && backwardAv > 0.2) {
							mp.addEvidence(pDis,400);	
				        	mp.addEvidence(pInc,168);	
				        	mp.addEvidence(pOver,108);	
				        	mp.addEvidence(pSup,108);
				        	mp.addEvidence(pSub,108);
				        	mp.addEvidence(pEq,108);
						}
						else if(forwardAv == 0 && backwardAv == 0) {
							mp.addEvidence(pDis,200);	
				        	mp.addEvidence(pInc,600);	
				        	mp.addEvidence(pOver,50);	
				        	mp.addEvidence(pSup,50);
				        	mp.addEvidence(pSub,50);
				        	mp.addEvidence(pEq,50);
						}
						else if(forwardAv < 0.1 || backwardAv < 0.1) {
							mp.addEvidence(pDis,180);	
				        	mp.addEvidence(pInc,300);	
				        	mp.addEvidence(pOver,130);	
				        	mp.addEvidence(pSup,130);
				        	mp.addEvidence(pSub,130);
				        	mp.addEvidence(pEq,130);
						}
						else {
							mp.addEvidence(pDis,162);	
				        	mp.addEvidence(pInc,250);	
				        	mp.addEvidence(pOver,147);	
				        	mp.addEvidence(pSup,147);
				        	mp.addEvidence(pSub,147);
				        	mp.addEvidence(pEq,147);
						}
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
			}
			else {
				//if one is empty, then I guess all options are possible.. I guess thats a bit silly.. 
				//change this later, by default they are just split evenly.
				mp.addEvidence(pInc,175);	
				mp.addEvidence(pDis,165);
				mp.addEvidence(pOver,165);
				mp.addEvidence(pSub,165);
				mp.addEvidence(pSup,165);	
				mp.addEvidence(pEq,165);
							
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}

		
		}
	
		setUSRs(ups);

	}


	/**
	 * Returns the first score above 0.8 rather than the best one; otherwise the highest seen, or 0
	 * for an empty array. Each candidate is re-prepared on every call.
	 */
	public double scoreInstance(AbstractStringDistance distanceMetric,String instance,String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);
		double max = 0;

		for(int i=0;i<instances.length;i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			double score = distanceMetric.score(s1,s2);
			if(score > 0.8)
				//premature
				return score;
			else if(max < score)
				max = score;
		}

		return max;
	}

	/**
	 * True as soon as any candidate scores above 0.8; false for an empty array.
	 */
	public boolean containsInstance(AbstractStringDistance distanceMetric,String instance,String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);

		for(int i=0;i<instances.length;i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			if(distanceMetric.score(s1,s2) > 0.8)
				//premature
				return true;
		}

		return false;
	}

	/**
	 * One row index is shared by the element and all its attached elements, so each attached
	 * element must hold at least as many instances as se. With complete set, the result is
	 * "attached1+...+value"; otherwise it is just the value.
	 */
	private String getRandomInstance(SchemaElement se,boolean complete) throws MatchException {
		int numOfInstances = se.numOfInstances();

		int randomIndex = Util.random(numOfInstances);

		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		String instance = "";
		//TODO come back to fix this to make sure a complete tuple is got
		//the whole point of this was not to be 100 percent accurate like the algos above
		//but to get a best guess
		//so the complete flag acts as a switch to cover this
		if(complete) {
			for(int i=0;i<attachedElements.length;i++) {
				instance+=attachedElements[i].getInstances()[randomIndex] + "+";
			}		
		}
		instance+=seInstances[randomIndex];

		return instance;
	}


	/**
	 * One string per row, "value+attached1+...+attachedN". With no attached elements, a trailing
	 * "+" remains, e.g. "abc+".
	 */
	private String[] getFullInstances(SchemaElement se) {
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		ArrayList result = new ArrayList();

		String tempInstance = null;

		for(int i=0;i<seInstances.length;i++) {
			tempInstance = seInstances[i];
			String instance = "";
			instance+=seInstances[i] + "+";

			for(int j=0;j<attachedElements.length;j++) {
				instance+=attachedElements[j].getInstances()[i];
				if(j != (attachedElements.length - 1))
					instance += "+";
			}

			result.add(instance);
		}

		return (String[])result.toArray(new String[0]);
	}
}
