/*
 * Builds belief evidence for each schema element pair from how well their instance values match
 * under Jaro string similarity. Each side is flattened into "full" instances, which join an
 * element's own value with its attached elements' values at the same index using "+". Five random
 * full samples from each side are scored against every full instance of the other side. The count
 * of scores above 0.8 in each direction picks one of several fixed mass distributions over six
 * propositions. The resulting UncertainSchemaElementPair array is handed to the inherited setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.intervals;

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

public class JaroExistenceModule extends AbstractModule {

	public JaroExistenceModule(SchemaElementPair[] pairs )
			throws UninstantiatedException, MatchException {
				
		Jaro jaro = new Jaro();
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		String[] tempFirstFullInstances = null;
		SchemaElement tempFirst = null;
		// Caches full instances of every second element seen during the whole loop, keyed by
		// element, while the first element has only a single-slot cache.
		HashMap map = new HashMap();
		
		for(int i=0; i< pairs.length; i++){
			
			
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			System.out.println(first + " " + second);
			
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();		
			
			// consecutive pairs usually share the first element, so its full instances are cached
			String[] firstFullInstances = null;
			if(tempFirst != null && first.equals(tempFirst))
				firstFullInstances = tempFirstFullInstances;
			else{
				firstFullInstances = getFullInstances(first);
				tempFirstFullInstances = firstFullInstances;
				tempFirst = first;
			}
			
			String[] secondFullInstances = null;
			if(!map.containsKey(second)){
				secondFullInstances = getFullInstances(second);
				map.put(second, secondFullInstances);
			}
			else
				secondFullInstances = (String[])map.get(second);
			
			
			
			first.getInstances();
			second.getInstances();
			
												
		    // Each proposition sets one index of the inherited frame, from 0 to 5, and every mass
		    // below goes to one of these singletons.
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
			
			// Each branch below adds masses that total 1000, for example 525+150+150+150+25 when
			// all five samples match in both directions.
			MassPotential mp = new TreeMassPotential(frame);
			if(numFirst > 0 && numSecond >0){
												
				boolean forward = false;
				boolean backward = false;
				int forwardNum = 0;
				int backwardNum = 0;
				// max is the sample count, and the tests against 5 further down assume this same
				// value, so the two must change together.
				int max = 5;
				double forwardAv = 0;
				double backwardAv = 0;
				for(int j=0; j<max; j++){
					String randomInstanceFirst = getRandomInstance(first, true);
					String randomInstanceSecond = getRandomInstance(second, true);
					
					// forwardN scores a sample of first against all of second's full instances and
					// backwardN does the reverse; a score above 0.8 counts as a hit.
					double forwardN = scoreInstance(jaro, randomInstanceFirst, secondFullInstances);
					double backwardN = scoreInstance(jaro, randomInstanceSecond, firstFullInstances);
					
					forwardAv+=forwardN;
					backwardAv+=backwardN;
					
					if(forwardN > 0.8)
						forwardNum++;
					if(backwardN > 0.8)
						backwardNum++;
					forward= forward || forwardN > 0.8;
					backward = backward || backwardN > 0.8;
				}
				backwardAv /=max;
				forwardAv /= max;
				// Worked case: forwardNum 5 and backwardNum 3 both hit, forward is larger and
				// reaches 5, so the pSub-weighted set (620) is used; with forwardNum 4 instead,
				// the pOver-weighted set (650) applies.
				if(forward && backward){					
					if(forwardNum == backwardNum)
					{
						if(forwardNum == 5){
							mp.addEvidence(pEq, 525);
							mp.addEvidence(pSub, 150);		
							mp.addEvidence(pSup, 150);
							mp.addEvidence(pOver, 150);
							mp.addEvidence(pInc, 25);
						}
						else{
								
								mp.addEvidence(pOver, 650);
								mp.addEvidence(pInc, 250);
								mp.addEvidence(pDis, 25);	
								mp.addEvidence(pSub, 25);
								mp.addEvidence(pSup, 25);
								mp.addEvidence(pEq, 25);				
						
						}
					}
					else if(forwardNum > backwardNum){
						if(forwardNum ==5){
							mp.addEvidence(pSub, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);		
						}
						else{
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);	
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);				
							
						}
					}
					else if(forwardNum < backwardNum){
						if(backwardNum ==5){
							
							mp.addEvidence(pSup, 620);
							mp.addEvidence(pOver, 220);
							mp.addEvidence(pInc, 85);
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pInc, 25);
							mp.addEvidence(pDis, 25);					
						}
						else{
							mp.addEvidence(pOver, 650);
							mp.addEvidence(pInc, 250);
							mp.addEvidence(pDis, 25);	
							mp.addEvidence(pSub, 25);
							mp.addEvidence(pSup, 25);
							mp.addEvidence(pEq, 25);				
						}
					}
					
					ups[i] =new UncertainSchemaElementPair(pairs[i],mp);
				}
				else if(forward && !backward){
					if(forwardNum < 5){
						mp.addEvidence(pOver, 650);
						mp.addEvidence(pInc, 250);
						mp.addEvidence(pDis, 25);
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pEq, 25);				
						
					}
					else{
						
						mp.addEvidence(pSub, 620);
						mp.addEvidence(pOver, 220);
						mp.addEvidence(pInc, 85);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pInc, 25);
						mp.addEvidence(pDis, 25);					
					}					
				}
				else if(!forward && backward){
					if(backwardNum < 5){
						mp.addEvidence(pOver, 650);
						mp.addEvidence(pInc, 250);
						mp.addEvidence(pDis, 25);				
						
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pSup, 25);
						mp.addEvidence(pEq, 25);				
						
					}
					else{
						mp.addEvidence(pSup, 620);
						mp.addEvidence(pOver, 220);
						mp.addEvidence(pInc, 85);
						mp.addEvidence(pSub, 25);
						mp.addEvidence(pInc, 25);
						mp.addEvidence(pDis, 25);					
					}					
				}
				else if(!forward && !backward){
					mp.addEvidence(pDis, 350);
					mp.addEvidence(pInc, 350);
					mp.addEvidence(pOver, 75);
					mp.addEvidence(pSup, 75);
					mp.addEvidence(pSub, 75);
					mp.addEvidence(pEq, 75);		
				}				
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);					
			}
			else{
				// One side has no instances, so nothing is sampled and mass is spread almost
				// evenly: 175 on pInc and 165 on each other proposition.
				mp.addEvidence(pInc, 175);
				mp.addEvidence(pDis, 165);
				mp.addEvidence(pOver, 165);
				mp.addEvidence(pSub, 165);
				mp.addEvidence(pSup, 165);
				mp.addEvidence(pEq, 165);				
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}
						
		}			
		 setUSRs(ups);			
		}
	
	/**
	 * Returns the first score above 0.8 without scanning further, otherwise the highest score, so
	 * the result exceeds 0.8 exactly when some instance does; an empty array gives 0.
	 */
	public double scoreInstance(AbstractStringDistance distanceMetric, String s, String[] instances){
		StringWrapper s1 = distanceMetric.prepare(s);
		double max = 0;
		for(int i=0; i< instances.length; i++){			
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			double score = distanceMetric.score(s1, s2);
			if(score >0.8)
				return score;
			if(max < score)
				max = score;
		}
		return max;
		
	}
	
	/**
	 * Boolean form of the same 0.8 test, false for an empty array.
	 */
	public boolean containsInstance(AbstractStringDistance distanceMetric, String s, String[] instances){
		StringWrapper s1 = distanceMetric.prepare(s);
		for(int i=0; i< instances.length; i++){			
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			if(distanceMetric.score(s1, s2) >0.8)
				return true;
		}
		return false;
		
	}
	
	
	/**
	 * Needs numOfInstances() > 0, which the caller ensures. The same random index is read from
	 * every attached element, so their instance arrays must line up with se's. With complete set,
	 * the result is "own+a1+a2", as built by getFullInstances.
	 */
	private String getRandomInstance(SchemaElement se, boolean complete) throws MatchException{
		int numOfInstances = se.numOfInstances();		
		int randomIndex = Util.random(numOfInstances);
		Object[] seInstances = se.getInstances();			
		SchemaElement[] attachedElements = se.getAttachedElements();
		String instance = (String)seInstances[randomIndex];
		if(complete){
			// The "+" is appended even when there are no attached elements, giving "own+", the
			// same shape getFullInstances builds, so a sample can equal its own full entry.
			instance += "+";
			for(int i=0; i< attachedElements.length; i++){
				instance += (String)attachedElements[i].getInstances()[randomIndex];
				if(i != attachedElements.length -1)
					instance += "+";
			}
		}
		return instance;		
	}

	/**
	 * Builds one string per instance index of se, in order, with the same layout as
	 * getRandomInstance; each attached element needs at least as many instances as se, or the
	 * indexing throws.
	 */
	private String[] getFullInstances(SchemaElement se){
		Object[] seInstances = se.getInstances();			
		SchemaElement[] attachedElements = se.getAttachedElements();
		ArrayList result = new ArrayList();
		String tempInstance=null;
		for(int i=0; i< seInstances.length;  i++){ 
			tempInstance = (String) seInstances[i];
			
			String instance = "";			   
		   instance += seInstances[i] + "+";		   	
			for(int j=0; j< attachedElements.length; j++){
			   instance += (String)attachedElements[j].getInstances()[i];
				if(j != attachedElements.length -1)
					instance += "+";
			}	
			result.add(instance);					
		}
		return (String[])result.toArray(new String[0]);		
	}
	
}
