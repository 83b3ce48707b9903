package uk.ac.ic.doc.automed.matching.modules.probability.senary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaro;
import com.wcohen.ss.api.StringWrapper;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/**
 * Like JaccardExistenceModule, but it samples bare instance values and tests membership with Jaro
 * above 0.8 against the other side's raw instance arrays, so attached elements play no part.
 */
public class JaroAtomicExistenceModule extends AbstractModule {

	public JaroAtomicExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException {
		//scan through the list of pairs,
		//create a uload of probabilistic matches,
		//pass them up to the set of USRS
		Jaro jaro = new Jaro();
		// One slot per pair; every branch below fills it.
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];

		for(int i=0;i<pairs.length;i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();

			String[] firstInstances = first.getInstances();
			String[] secondInstances = second.getInstances();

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

            MassPotential mp = new TreeMassPotential( frame );

			// Both sides need instances for sampling; otherwise the near-uniform split at the end
			// applies.
			if(numFirst > 0 && numSecond > 0) {
				//randomly get instances from each set and check whether they occur in the other
				//note, dont repeat randomInstance outside of this env!
				boolean forward = false;
				boolean backward = false;
				int forwardNum = 0;
				int backwardNum = 0;
				
				// The "== 5" and "< 5" tests below hard-code this count.
				int max = 5;

				for(int j=0;j<max;j++) {
					// complete is false, so only the element's own value is sampled, matching the
					// raw arrays it is compared with.
					String randomInstanceFirst = getRandomInstance(first,false);
					String randomInstanceSecond = getRandomInstance(second, false);

					//for this particular instance, is it decided if it exists or not in the set?
					boolean forwardN = containsInstance(jaro,randomInstanceFirst,secondInstances);
					boolean backwardN = containsInstance(jaro,randomInstanceSecond,firstInstances);

					if(forwardN)
						forwardNum++;
					if(backwardN)
						backwardNum++;

					// After the loop, forward is true exactly when forwardNum > 0.
					forward = forward || forwardN;
					backward = backward || backwardN;
				}

				if(forward && backward) {


					//could compute/normalize the difference between the two but ya dont need to now
					if(forwardNum == backwardNum) {

						// Five hits each way puts the largest share on pEq (265), while sub, sup
						// and over stay close at 195. All weights in this module sum to 1000.
						if(forwardNum == 5) {
							mp.addEvidence(pInc,50);	
				        	mp.addEvidence(pDis,100);	
				        	mp.addEvidence(pOver,195);	
				        	mp.addEvidence(pSub,195);	
				        	mp.addEvidence(pSup,195);	
				        	mp.addEvidence(pEq,265);
						}
						else {
							mp.addEvidence(pInc,200);	
				        	mp.addEvidence(pDis,250);	
				        	mp.addEvidence(pEq,50);	
				        	mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pOver,400);
						}
					}
					else if(forwardNum > backwardNum) {
						// All five first-side samples were found in the second, so pSub gets 450.
						if(forwardNum == 5) {
							mp.addEvidence(pInc,150);	
				        	mp.addEvidence(pDis,150);	
				        	mp.addEvidence(pOver,150);	
				        	mp.addEvidence(pEq,50);
							mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pSub,450);
						}
						else {
							mp.addEvidence(pInc,200);	
				        	mp.addEvidence(pDis,250);	
				        	mp.addEvidence(pEq,50);	
				        	mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pOver,400);
						}
					}
					else if(forwardNum < backwardNum) {

						if(backwardNum == 5) {
							mp.addEvidence(pInc,150);	
				        	mp.addEvidence(pDis,150);	
				        	mp.addEvidence(pOver,150);	
				        	mp.addEvidence(pEq,50);
							mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,450);
						}
						else {
							mp.addEvidence(pInc,200);	
				        	mp.addEvidence(pDis,250);	
				        	mp.addEvidence(pEq,50);	
				        	mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pOver,400);
						}
					}

					ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
				}
				else {
					if(forward && !backward) {
						if(forwardNum < 5) {
							mp.addEvidence(pInc,200);	
				        	mp.addEvidence(pDis,250);	
				        	mp.addEvidence(pEq,50);	
				        	mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pOver,400);
						}
						else {
							mp.addEvidence(pInc,150);	
				        	mp.addEvidence(pDis,150);	
				        	mp.addEvidence(pOver,150);	
				        	mp.addEvidence(pEq,50);
							mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pSub,450);
						}
					}
					else if(!forward && backward) {
						if(backwardNum < 5) {
							mp.addEvidence(pInc,200);	
				        	mp.addEvidence(pDis,250);	
				        	mp.addEvidence(pEq,50);	
				        	mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,50);	
				        	mp.addEvidence(pOver,400);
						}
						else {
							mp.addEvidence(pInc,150);	
				        	mp.addEvidence(pDis,150);	
				        	mp.addEvidence(pOver,150);	
				        	mp.addEvidence(pEq,50);
							mp.addEvidence(pSub,50);	
				        	mp.addEvidence(pSup,450);
						}
					}
					else if(!forward && !backward) {
						// No hits either way splits most mass evenly between pDis and pInc, 400
						// each.
						mp.addEvidence(pDis,400);	
				        mp.addEvidence(pInc,400);	
				        mp.addEvidence(pOver,150);	
				        mp.addEvidence(pEq,50);
						mp.addEvidence(pSub,50);	
				        mp.addEvidence(pSup,50);	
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

	//small duplication of code in Jaccard exist module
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
	 * The row index is shared with attached elements when complete is set, so they need at least
	 * as many instances as se.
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
	 * Builds "attached1+...+attachedN+value" per row, the same layout getRandomInstance gives with
	 * complete set. With no attached elements, it is just the value.
	 */
	private String[] getFullInstances(SchemaElement se) {
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		String[] result = new String[seInstances.length];

		for(int i=0;i<result.length;i++) {
			String instance = "";
			
			for(int j=0;j<attachedElements.length;j++)
				instance+=attachedElements[j].getInstances()[i] + "+";
				
			instance+=seInstances[i];
			result[i] = instance;
		}

		return result;
	}
}
