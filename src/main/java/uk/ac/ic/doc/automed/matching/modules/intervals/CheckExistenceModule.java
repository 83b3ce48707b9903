package uk.ac.ic.doc.automed.matching.modules.intervals;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class CheckExistenceModule extends AbstractModule{

	/*
	 * Constructors
	 */
	public CheckExistenceModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException{
		// The second call swaps the arguments, so its keys are (B element, A element) pairs rather
		// than (A, B).
		Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
		Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(existenceForward, existenceBackward);
		
	}
	
	public CheckExistenceModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException{
		Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
		Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(existenceForward, existenceBackward);
	}
	
	/**
	 * ups keeps the order of pairs, and every pair gets a potential because the four
	 * forward/backward cases below cover all combinations.
	 */
	public CheckExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		
		for (int i=0; i<pairs.length; i++){
			//get the two elements within the SchemaElementPair
			SchemaElement first = (SchemaElement)pairs[i].getFirstElement();
			SchemaElement second = (SchemaElement)pairs[i].getSecondElement();
			
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();
			System.out.println(pairs[i]);
			//if either of the two has 0 instances, add an
			//'I don't know' mass potential to the result
			if (numFirst<=0 || numSecond<=0){
				// All 1000 units go to the full frame, so a pair with an empty side contributes no
				// evidence either way.
				Proposition p2 = new Proposition(frame);
				p2.setAll();
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p2, 1000.0d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}else{
				//if both contain instances
				//get 5 random instances from both the first and the second
				//	if a random instance chosen from the first element is
				//	contained by the second, then count it as 'forward'
				//	if a random instance chosen from the second element is
				//	contained by the first, then count it as 'backward'
				boolean forward = false;
				boolean backward = false;
				int forwardNum = 0;
				int backwardNum = 0;
				// Each round draws one value from each side, so forwardNum and backwardNum range
				// from 0 to max, and forward is true exactly when forwardNum is above 0.
				int max = 5;
				for (int j=0; j<max; j++){
					String randomInstanceFirst = first.getRandomInstance();
					String randomInstanceSecond = second.getRandomInstance();
					
					boolean forwardN = second.containsInstance(randomInstanceFirst);
					boolean backwardN = first.containsInstance(randomInstanceSecond);
					if (forwardN) forwardNum++;
					if (backwardN) backwardNum++;
					forward = forward || forwardN;
					backward = backward || backwardN;
				}
				
				//prepare a proposition with all propositions set;
				//the last one, which corresponds to 'I don't know',
				//is unset if any instance was found in the other element
				Proposition p = new Proposition(frame);
				p.setAll();
				// Index 5 is only removed once some sampled value was found; otherwise p stays the
				// full frame.
				if (forward || backward) p.unset(5);
				
				MassPotential mp = new TreeMassPotential(frame);
				// Every branch below puts 1000 units of mass in total, e.g. 600 + 300 + 100 or 900
				// + 100, so potentials for different pairs share one scale.
				if (forward && backward){
					//the number of forward resemblances is equal to the number of backward ones
					if (forwardNum == backwardNum){
						// Equal counts reaching max means all 5 draws hit on both sides; any
						// smaller equal count, e.g. 3 and 3, puts 900 on index 4.
						if (forwardNum == max){
							Proposition p1 = new Proposition(frame);
							p1.set(1);
							
							Proposition p2 = new Proposition(frame);
							p2.setAll();
							p2.unset(0);
							p2.unset(5);
							
							mp.addEvidence(p1, 600.0d);
							mp.addEvidence(p2, 300.0d);
							mp.addEvidence(p, 100.0d);
							
						}else{
							Proposition p1 = new Proposition(frame);
							p1.set(4);
							mp.addEvidence(p1, 900.0d);
							mp.addEvidence(p, 100.0d);
						}
					//the forward resemblances are more than the backward
					}else if (forwardNum > backwardNum){
						// backwardNum is at least 1 here but below forwardNum; e.g. 5 and 2 puts
						// 600 on index 2, while 4 and 2 puts 900 on index 4.
						if (forwardNum == max){
							Proposition p1 = new Proposition(frame);
							p1.set(2);
							
							Proposition p2 = new Proposition(frame);
							p2.set(2);
							p2.set(4);
							
							mp.addEvidence(p1, 600.0d);
							mp.addEvidence(p2, 300.0d);
							mp.addEvidence(p, 100.0d);
						}else{
							Proposition p1 = new Proposition(frame);
							p1.set(4);
							mp.addEvidence(p1, 900.0d);
							mp.addEvidence(p, 100.0d);
						}
					//the backward resemblances are more than the forward
					}else if (forwardNum < backwardNum){
						if (backwardNum == max){
							Proposition p1 = new Proposition(frame);
							p1.set(3);
							
							Proposition p2 = new Proposition(frame);
							p2.set(3);
							p2.set(4);
							
							mp.addEvidence(p1, 600.0d);
							mp.addEvidence(p2, 300.0d);
							mp.addEvidence(p, 100.0d);
						}else{
							Proposition p1 = new Proposition(frame);
							p1.set(4);
							mp.addEvidence(p1, 900.0d);
							mp.addEvidence(p, 100.0d);
						}
					}
					
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
					
				//if the second contains instances from the first
				//but the first does not contain a single instance
				//from the second
				}else if(forward && !backward){
					//fewer than max resembling instances: partial overlap
					//otherwise all sampled instances were found
					if (forwardNum < max){
						// backwardNum is 0 in this branch; e.g. 2 hits out of 5 puts 900 on index
						// 4 and 100 on p.
						Proposition p1 = new Proposition(frame);
						p1.set(4);
						mp.addEvidence(p1, 900.0d);
						mp.addEvidence(p, 100.0d);
					}else{
						Proposition p1 = new Proposition(frame);
						p1.set(2);

						Proposition p2 = new Proposition(frame);
						p2.set(4);
						p2.set(2);
						
						mp.addEvidence(p1, 600.0d);
						mp.addEvidence(p2, 300.0d);
						mp.addEvidence(p, 100.0d);
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
	
				//if the first contains instances from the second
				//but the second does not contain a single instance
				//from the first
				}else if(!forward && backward){
					//fewer than max resembling instances: partial overlap
					//otherwise all sampled instances were found
					if (backwardNum < max){
						Proposition p1 = new Proposition(frame);
						p1.set(4);
						mp.addEvidence(p1, 900.0d);
						mp.addEvidence(p, 100.0d);
					}else{
						Proposition p1 = new Proposition(frame);
						p1.set(3);
						
						Proposition p2 = new Proposition(frame);
						p2.set(4);
						p2.set(3);
						
						mp.addEvidence(p1, 600.0d);
						mp.addEvidence(p2, 300.0d);
						mp.addEvidence(p, 100.0d);
					}
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				
				//if neither of the two contains an instance from the other
				}else if (!forward && !backward){
					// p is still the full frame here and goes unused; the 800 and 200 units go to
					// sets that both include indices 0 and 5.
					Proposition p1 = new Proposition(frame);
					p1.set(0);
					p1.set(5);
					Proposition p2 = new Proposition(frame);
					p2.set(4);
					p2.set(5);
					p2.set(0);
					mp.addEvidence(p1, 800.0d);
					mp.addEvidence(p2, 200.0d);
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);	
				}
			}
		}
		
		setUSRs(ups);
	}
	
	
	/*
	 * Private helper methods
	 */
	private static Hashtable getExistenceDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException{
		// Draws one random instance per element of elementsA and tests it against every element of
		// elementsB, storing 1 if found and 0 otherwise. Elements with no instances on either side
		// get no entry, so callers have to cope with missing keys.
		Hashtable degrees = new Hashtable();
		
		for (int i=0; i<elementsA.length;i++){
			SchemaElement from = elementsA[i];
			String randomInstance = null;
			int instances = from.numOfInstances();
			if (instances>0){
				try {
					// If the draw fails, the element is skipped and none of its pairs are stored.
					randomInstance = from.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
			}else{
				continue;
			}
			// The same drawn value is reused for every target, so one unusual draw gives 0 for all
			// of this element's pairs.
			for (int j=0; j<elementsB.length; j++){
				SchemaElement to = elementsB[j];
				if (to.numOfInstances()<=0) continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				//if the other element contains the randomly chosen instance
				//store a BELIEF of 1
				if (to.containsInstance(randomInstance))
					degrees.put(key, new Double(1));
				else degrees.put(key, new Double(0));
			}
			
		}
		
		return degrees;
	}


	/**
	 * Same rules as the array version; items must be SchemaElement or the cast fails.
	 */
	private static Hashtable getExistenceDegrees(ArrayList elementsA, ArrayList elementsB) throws MatchException{
		Hashtable degrees = new Hashtable();
		
		for (Iterator itA=elementsA.iterator(); itA.hasNext();){
			SchemaElement from = (SchemaElement)itA.next();
			String randomInstance = null;
			int instances = from.numOfInstances();
			if (instances>0){
				try {
					randomInstance = from.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
			}else{
				continue;
			}
			for (Iterator itB=elementsB.iterator(); itB.hasNext();){
				SchemaElement to = (SchemaElement)itB.next();
				if (to.numOfInstances()<=0) continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				//if the other element contains the randomly chosen instance
				//store a BELIEF of 1
				if (to.containsInstance(randomInstance))
					degrees.put(key, new Double(1));
				else degrees.put(key, new Double(0));
			}	
		}
	
		return degrees;
	}

}
