package uk.ac.ic.doc.automed.matching.modules.probability.senary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaro;
import com.wcohen.ss.api.StringWrapper;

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
 * Instance existence module using the Jaro distance
 * 
 */
public class JaroExistenceModule extends AbstractModule {

	/**
	 * Constructor of JaroExistenceModule
	 * 
	 * @param pairs
	 *            SchemaElementPair array
	 * @throws UninstantiatedException
	 * @throws MatchException
	 */
	public JaroExistenceModule(SchemaElementPair[] pairs)
			throws UninstantiatedException, MatchException {
		 
		// One Jaro instance scores every pair; scoreInstance prepares each string itself, so no
		// per-pair state is kept in it.
		Jaro jaro = new Jaro();
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		String[] tempFirstFullInstances=null;
		SchemaElement tempFirst = null;
		//for each pair
		HashMap map = new HashMap();
		for (int i=0; i < pairs.length; i++) {
			//get the pair's element
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			System.out.println(first+" "+second);
			//get their number of instances
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();
			String[] firstFullInstances = null;
			// Full instance strings of the first element are rebuilt only when it differs from the
			// previous pair's first element, so pairs grouped by first element share one array.
			// Second elements are cached in the map for the whole run, whatever their order.
			if(tempFirst!=null){
				if (first.equals(tempFirst)) {
					firstFullInstances = tempFirstFullInstances;
				} else {
					firstFullInstances = getFullInstances(first);
					tempFirstFullInstances = firstFullInstances;
					tempFirst = first;
				}
			} else {
				firstFullInstances = getFullInstances(first);
				tempFirstFullInstances = firstFullInstances;
				tempFirst = first;
			}
			String[] secondFullInstances = null;
			// The map is a HashMap keyed by SchemaElement, so a cache hit depends on
			// SchemaElement's equals and hashCode.
			if(!map.containsKey(second)){
				secondFullInstances = getFullInstances(second);
				map.put(second, secondFullInstances);
			} else {
				secondFullInstances = (String[])map.get(second);
			}
			//get their instances
			first.getInstances();
			second.getInstances();
			// Frame indices used by every module here: 0 incompatible, 1 equivalence, 2 subset, 3
			// superset, 4 overlap, 5 disjoint.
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
			//both elements have instances:
			if (numFirst > 0 && numSecond > 0) {
				
				boolean forward = false;
				boolean backward = false;
				int forwardNum=0, backwardNum=0;
				// Five random samples are taken per direction, so forwardNum and backwardNum lie
				// in 0..5. A count of 5 means every sample from that side scored above 0.8 against
				// some full instance of the other side.
				int max = 5;
				double forwardAv=0;
				double backwardAv=0;
				for (int j=0;j<max;j++ ) {
					//get one random instance to search for in the other
					String randomInstanceFirst = getRandomInstance(first, true);
					String randomInstanceSecond = getRandomInstance(second, true);
					//if this random instance is contained in the instances of the other
					double forwardN = scoreInstance(jaro, randomInstanceFirst,
							secondFullInstances);
					double backwardN = scoreInstance(jaro, randomInstanceSecond,
							firstFullInstances);
					forwardAv +=forwardN;
					backwardAv +=backwardN;
					if(forwardN>0.8){
						forwardNum++;
					}
					if(backwardN>0.8){
						backwardNum++;
					}
					forward = forward || (forwardN > 0.8);
					backward = backward
							|| (backwardN > 0.8);
				}
				
				backwardAv=backwardAv/((double)max);
				forwardAv = forwardAv/((double)max);
				//if the relational fact exists in both directions, it shows
				// overlapping
				if (forward && backward) {
					// Equal counts give equivalence only when all five samples matched both ways;
					// any lower equal count is treated as overlap.
					if (forwardNum == backwardNum) {
						if (forwardNum == 5) {
							mp.addEvidence(pEq,525);
							mp.addEvidence(pSub,150);
							mp.addEvidence(pSup,150);
							mp.addEvidence(pOver,150);
							mp.addEvidence(pInc,25);
						} else {
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);
						}
					} else if (forwardNum > backwardNum) {
						if(forwardNum==5){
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
						if(backwardNum==5){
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
				}
				// forward is true but backward is false, so this is subset
				else if (forward && !backward) {
					if(forwardNum<5){
						mp.addEvidence(pOver, 650);
						mp.addEvidence(pInc, 250);
						mp.addEvidence(pDis, 25);
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pEq, 25);
					} else {
						mp.addEvidence(pSub, 620);
						mp.addEvidence(pOver, 220);
						mp.addEvidence(pInc, 85);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pInc, 25);
						mp.addEvidence(pDis, 25);
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
				// backwardly the relation fact exists, but forward not,
				// thus, superset
				else if (!forward && backward) {
					if(backwardNum<5){
						mp.addEvidence(pOver, 650);
						mp.addEvidence(pInc, 250);
						mp.addEvidence(pDis, 25);
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pEq, 25);
					} else {
						mp.addEvidence(pSup, 620);
						mp.addEvidence(pOver, 220);
						mp.addEvidence(pInc, 85);
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pInc, 25);
						mp.addEvidence(pDis, 25);
					}
					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
				// neither, so they are disjoint
				else if (!forward && !backward) {
					mp.addEvidence(pDis, 350);
					mp.addEvidence(pInc, 350);
					mp.addEvidence(pOver, 75);
					mp.addEvidence(pSup, 75);
					mp.addEvidence(pSub, 75);
					mp.addEvidence(pEq, 75);
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
			}
			// at least one of them doesn't have instances, set as incompatible
			else {
				mp.addEvidence(pInc, 175);
				mp.addEvidence(pDis, 165);
				mp.addEvidence(pOver, 165);
				mp.addEvidence(pSub, 165);
				mp.addEvidence(pSup, 165);
				mp.addEvidence(pEq, 165);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		}
		setUSRs(ups);
	}

	/**
	 * Search for the instance in the given list and return the first score
	 * above 0.8, else the highest score (0 if the list is empty)
	 * 
	 * @param distanceMetric
	 * @param instance
	 *            the string to search
	 * @param instances
	 *            the set to be searched
	 * @return the first score above 0.8 or the highest score of the instance
	 *         with the set
	 */
	public double scoreInstance(AbstractStringDistance distanceMetric,
			String instance, String[] instances) {
		// Returns the first score above 0.8, not necessarily the best one. Below the threshold it
		// returns the highest score seen, and 0 for an empty array.
		StringWrapper s1 = distanceMetric.prepare(instance);
		double max = 0;
		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			double score = distanceMetric.score(s1, s2);
			if (score > 0.8) {
				return score;
			} else {
				if (max < score)
					max = score;
			}
		}
		return max;
	}
	/**
	 * Uses the same 0.8 threshold as scoreInstance, so the two agree on whether a match exists.
	 */
	public boolean containsInstance(AbstractStringDistance distanceMetric,
			String instance, String[] instances) {
		StringWrapper s1 = distanceMetric.prepare(instance);
		for (int i = 0; i < instances.length; i++) {
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			if (distanceMetric.score(s1, s2) > 0.8) {
				return true;
			} 
		}
		return false;
	}
	/**
	 * One index selects the value in this element and in every attached element. Their instance
	 * arrays must therefore be parallel and at least numOfInstances long. With complete set,
	 * attached values "a","b" and own value "x" give "a+b+x".
	 */
	private String getRandomInstance(SchemaElement se, boolean complete)
	throws MatchException {
		int numOfInstances = se.numOfInstances();
		int randomIndex = Util.random(numOfInstances);
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		String instance = "";
		if(complete){
		for (int i = 0; i < attachedElements.length; i++) {
			String attachedInstance = attachedElements[i].getInstances()[randomIndex];
			instance +=attachedInstance+"+";
		}
		}
		instance += seInstances[randomIndex];
		return instance;
	}
	/**
	 * Row i joins value i of each attached element with the element's own value i, separated by
	 * "+", in the same order as getRandomInstance. For example "a+b+x". With no attached elements
	 * the row is the own value alone, as in "x".
	 */
	private String[] getFullInstances(SchemaElement se){
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		ArrayList result = new ArrayList();
		String tempInstance=null;
		for(int i=0;i<seInstances.length;i++){
			tempInstance = seInstances[i];
			String instance="";
			// Each attached element's getInstances() must have at least as many entries as this
			// element's, or indexing by i fails.
			for(int j=0;j<attachedElements.length;j++){
				instance +=attachedElements[j].getInstances()[i]+"+";
			}
			instance += seInstances[i];
			result.add(instance);			
		}
		return (String[])result.toArray(new String[0]);
	}
}
