/*
 * For each schema element pair, builds two-column records (a value of the element's first attached
 * element beside the element's own value at the same index) and samples five records from each
 * side, scoring each against all records of the other side with token Jaccard similarity. The
 * counts and best scores in both directions decide how 1000 units of mass are split between
 * COMPATIBLE and INCOMPATIBLE. Full record sets are cached: the first element's only while
 * consecutive pairs share it, the second element's in a map for the whole run. The resulting
 * uncertain pairs are handed to setUSRs at the end.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Jaccard;
import com.wcohen.ss.api.StringWrapper;
import com.wcohen.ss.tokens.SimpleTokenizer;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.HashMap;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class AttributeJaccardExistenceModule extends AbstractModule{

	public AttributeJaccardExistenceModule(SchemaElementPair[] pairs)
			throws UninstantiatedException, MatchException {
		// Token-based Jaccard similarity, used for both columns of every record comparison in
		// scoreInstance.
		Jaccard jw = new Jaccard(SimpleTokenizer.DEFAULT_TOKENIZER);
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		// Holds only the most recent first element and its records, so it saves work only when
		// pairs with the same first element come one after another.
		String[][] tempFirstFullInstances = null;
		SchemaElement tempFirst = null;
		// Keyed by the second element through its equals and hashCode, so each distinct second
		// element is expanded into records once.
		HashMap map = new HashMap();

		for(int i = 0; i < pairs.length; i++){
			SchemaElement first = pairs[i].getFirstElement();			
			SchemaElement second = pairs[i].getSecondElement();
			
			System.out.println(first + " " + second);
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();						
			
			//check if the full instances for the first schema element have been computed (i.e. have been 
			//computed for the previous pair of schema elements too)
			String[][] firstFullInstances = null;
			if (tempFirst != null && first.equals(tempFirst))
				firstFullInstances = tempFirstFullInstances;
			else{
				firstFullInstances = getFullInstances(first);
				tempFirstFullInstances = firstFullInstances;	
				tempFirst = first;
			}
			
			//check if the full instances for the second schema element have been computed (cached)
			String[][] secondFullInstances = null;
			if(!map.containsKey(second)){
				secondFullInstances = getFullInstances(second);
				map.put(second, secondFullInstances);
			}
			else
				secondFullInstances = (String[][]) map.get(second);				
			
			Proposition pComp = new Proposition(frame);
			pComp.set(6); //'COMPATIBLE'
			Proposition pInc = new Proposition(frame);
			pInc.set(0); //'INCOMPATIBLE'
			MassPotential mp = new TreeMassPotential(frame);
			
			// An even 500/500 split expresses no preference when either side has no instances; the
			// sampling below would otherwise draw from an empty set.
			if(numFirst <= 0 ||  numSecond <= 0){ //instances missing, maximum ignorance
				mp.addEvidence(pComp, 500);
				mp.addEvidence(pInc, 500);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
			else{
			
				boolean forward = false, backward = false; //whether a >80% equal instance was found in each direction
				int forwardNum = 0, backwardNum = 0; //number of >80% equal instances
				// Number of sampling rounds; each round draws one random record from each element.
				int max = 5;
				double forwardMax = 0, backwardMax = 0; //maximum values (used in case all scores are below an 80% threshold)
				
				for(int j = 0; j < max; j++){				
					String[] randomInstanceFirst = getRandomInstance(first, true);					
					String[] randomInstanceSecond = getRandomInstance(second, true);
					
					// Because scoreInstance stops at the first score above 0.8, a value above 0.8
					// is a hit and anything lower is the best score found.
					double forwardN = scoreInstance(jw, randomInstanceFirst, secondFullInstances); //check for equality (above high threshold) of instances
					double backwardN = scoreInstance(jw, randomInstanceSecond, firstFullInstances); //same for the reverse direction
					
					if(forwardN > forwardMax)
						forwardMax = forwardN;
					
					if(backwardN > backwardMax)
						backwardMax = backwardN;
					
					if(forwardN > 0.8)
						forwardNum++;
					
					if(backwardN > 0.8)
						backwardNum++;
					
					forward = forward || (forwardN > 0.8);
					backward = backward || (backwardN > 0.8);
				}
				
				// Every branch where at least one round scored above 0.8 in either direction
				// assigns 950 to COMPATIBLE and 50 to INCOMPATIBLE, whatever the hit counts are.
				if(forward && backward){
					if(forwardNum==backwardNum){
						if(forwardNum == max){
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);								
						}
						else{
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);
						}
					}
					else if(forwardNum > backwardNum){
						if(forwardNum == max){
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);							
						}
						else{
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);
						}						
					}
					else if(forwardNum < backwardNum){
						if(backwardNum == max){
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);								
						}
						else{
							mp.addEvidence(pComp, 950);
							mp.addEvidence(pInc, 50);
						}
					}					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
				
				else if(forward && !backward){
					if(forwardNum < max){
						mp.addEvidence(pComp, 950);
						mp.addEvidence(pInc, 50);						
					}
					else{
						mp.addEvidence(pComp, 950);
						mp.addEvidence(pInc, 50);
					}
					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
					
				else if(!forward && backward){
					if(backwardNum < max){
						mp.addEvidence(pComp, 950);
						mp.addEvidence(pInc, 50);						
					}
					else{
						mp.addEvidence(pComp, 950);
						mp.addEvidence(pInc, 50);
					}
					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
				
				else if(!forward && !backward){
					System.out.println("attribute jaccard max scores: " + forwardMax + " " + backwardMax);
					// The bands are tried in order. The upper bands need only one direction to
					// pass, so maxima 0.6 and 0.3 give 700/300. The lower bands need both to pass,
					// so 0.2 and 0.1 fail the 0.15 test but pass the 0.25 test and give 300/700.
					// The final 500/500 is reached only when the larger maximum is exactly 0.45.
					if(forwardMax > 0.65 || backwardMax > 0.65){
						mp.addEvidence(pComp, 800);
						mp.addEvidence(pInc, 200);	
					}
					else if(forwardMax > 0.55 || backwardMax > 0.55){
						mp.addEvidence(pComp, 700);
						mp.addEvidence(pInc, 300);							
					}
					else if(forwardMax > 0.45 || backwardMax > 0.45){
						mp.addEvidence(pComp, 600);
						mp.addEvidence(pInc, 400);							
					}
					else if(forwardMax < 0.15 && backwardMax < 0.15){
						mp.addEvidence(pComp, 200);
						mp.addEvidence(pInc, 800);							
					}
					else if(forwardMax < 0.25 && backwardMax < 0.25){
						mp.addEvidence(pComp, 300);
						mp.addEvidence(pInc, 700);							
					}
					else if(forwardMax < 0.45 && backwardMax < 0.45){
						mp.addEvidence(pComp, 400);
						mp.addEvidence(pInc, 600);							
					}
					else{
						mp.addEvidence(pComp, 500);
						mp.addEvidence(pInc, 500);							
					}						
					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
			}						
		}			
			
		setUSRs(ups);
	}
	
	//Returns the maximum score for the instance over all given instances (or the first score above 0.8)
	public double scoreInstance(AbstractStringDistance distanceMetric, String[] instance, String[][] instances){
		// Column 0 is the attached element's value and column 1 the element's own value. The
		// element's own value carries weight 0.6 and the attached one 0.4, so scores of 1.0 and
		// 0.75 give 0.4 + 0.45 = 0.85, which returns at once. An empty record array returns 0.
		StringWrapper s1 = distanceMetric.prepare(instance[0]);
		StringWrapper s2 = distanceMetric.prepare(instance[1]);
		double max = 0;
		
		for(int i = 0; i < instances.length; i++){
			StringWrapper s3 = distanceMetric.prepare(instances[i][0]);
			StringWrapper s4 = distanceMetric.prepare(instances[i][1]);
			double score1 = distanceMetric.score(s1, s3);
			double score2 = distanceMetric.score(s2, s4);
			double score = 0.4*score1 + 0.6*score2;
				
			if(score > 0.8)
				return score;
			
			if(max < score)				
				max = score;
		}
		
		return max;
	}
	
	//Returns whether the instance is found (>80% equality)
	public boolean containsInstance(AbstractStringDistance distanceMetric, String instance, String[] instances){
		// Returns true at the first candidate scoring above 0.8 and false otherwise, including for
		// an empty array.
		StringWrapper s1 = distanceMetric.prepare(instance);
		
		for(int i = 0; i < instances.length; i++){
			StringWrapper s2 = distanceMetric.prepare(instances[i]);
			if(distanceMetric.score(s1, s2) > 0.8)
				return true;
		}
		
		return false;
	}
	
	//Creates a random instance (record) of the schema element, one of its instances and one of the attached element, actually
	//making up a record
	private String[] getRandomInstance(SchemaElement se, boolean complete) throws MatchException{
		int numOfInstances = se.numOfInstances();
		// The same random index is used for both the element's instances and its first attached
		// element's instances. This pairs the two values of one record and requires at least one
		// attached element with an instance at that index.
		int randomIndex = Util.random(numOfInstances);
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		String[] instance = new String[2];
		instance[0] = attachedElements[0].getInstances()[randomIndex];
		instance[1] = seInstances[randomIndex];
		return instance;
	}
	
	//Creates a record (same as above) made up of all instances of se
	private String[][] getFullInstances(SchemaElement se){
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		// Row i pairs the first attached element's i-th instance with se's i-th instance, giving
		// the same record layout as getRandomInstance.
		String[][] result = new String[seInstances.length][2];
		
		for(int i = 0; i < seInstances.length; i++){
			result[i][0] = attachedElements[0].getInstances()[i];
			result[i][1] = seInstances[i];
		}
			
		return result;
	}

}
