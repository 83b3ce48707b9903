/*
 * Scores schema element pairs by whether sampled instance values of one element also occur in the
 * other. The pairs constructor draws five composite samples from each side, counts the hits in
 * each direction and turns the counts into a mass potential over pComp and pInc. The list and
 * array constructors draw one sample per element with SchemaElement.getRandomInstance and test it
 * against every element of the other side. They build 0/1 degree tables for both directions and
 * pass them to the inherited setBidirectionalDegrees. Elements without instances get an even split
 * in the pairs form and no table entry.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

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
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class CheckExistenceModule extends AbstractModule {
	
	//TODO unify the structures
	// a hashtable between 2 schema element lists
	// I don't really like this solution. we should have one data structure. 
	public CheckExistenceModule(ArrayList elementsA, ArrayList elementsB) 
												throws UninstantiatedException, MatchException {
		// Forward keys are (A, B) pairs and backward keys are (B, A), so the tables are built with
		// the arguments swapped, and each direction draws its own random samples.
		Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
		Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(existenceForward, existenceBackward);
	}
	
	//TODO in this and the next constructor use the Matrix entity to move the constructors from SchemaElementPair[] to Matrix 
	public CheckExistenceModule(SchemaElement[] elementsA, SchemaElement[] elementsB) 
												throws UninstantiatedException, MatchException {
		// Performs the same two-way sampling as the list constructor, over arrays.
		Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
		Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(existenceForward, existenceBackward);
	}
	
	//possibly better the pairs
	public CheckExistenceModule(SchemaElementPair[] pairs) 
										throws UninstantiatedException, MatchException {
		
		
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];		
		
		for (int i=0;i<pairs.length;i++) {
			
			SchemaElement first  = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			// Both counts must be positive before sampling, since getRandomInstance draws an index
			// bounded by the instance count.
			int numFirst  = first.numOfInstances();	
			int numSecond = second.numOfInstances();
			
			Proposition pComp = new Proposition(frame);
			pComp.set(6);
			Proposition pInc = new Proposition(frame);
			pInc.set(0);
				
			MassPotential mp = new TreeMassPotential(frame);  
			
			//CONSIDER ENHANCING THE RANDOM EXTRACTION - TAKE BOTH RANDOM AND NO-RANDOM COMPARISON VALUES
			
			if (numFirst<=0||numSecond<=0) { 
				mp.addEvidence(pInc,500);
				mp.addEvidence(pComp,500);
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp); 	
			}
			else {								
				// forward and backward record whether any sample hit; forwardNum and backwardNum
				// count how many of the max rounds hit.
				boolean forward = false;
				boolean backward = false;
				
				int forwardNum = 0;
				int backwardNum = 0;

				int max = 5;
				for (int j=0;j<max;j++) { 			
	
					// Each round draws a fresh index on each side independently, so the same value
					// can be drawn in more than one round.
					String randomInstanceFirst = getRandomInstance(first);
					String randomInstanceSecond = getRandomInstance(second);

					boolean forwardN = second.containsInstance(randomInstanceFirst);
					boolean backwardN = first.containsInstance(randomInstanceSecond);
					
					if (forwardN)
						forwardNum++;
					
					if (backwardN)
						backwardNum++;										
					
					forward = forward || forwardN; 
					backward = backward || backwardN;
				}	

				// FIXME: eliminate possibly useless values 

				 //THERE IS SOME RELATION
				
				if (forward&&backward) {
					if (forwardNum==backwardNum) {
						if (forwardNum==max) {
							mp.addEvidence(pComp,950);
							mp.addEvidence(pInc,50);		
						}
						else {
							mp.addEvidence(pComp,950);
							mp.addEvidence(pInc,50);	
						}
							 
					}
					else if (forwardNum>backwardNum) {				
						if (forwardNum==max) {
							mp.addEvidence(pComp,950);
							mp.addEvidence(pInc,50);				
						}
						else {
							mp.addEvidence(pComp,900);
							mp.addEvidence(pInc,100);
						}
					}
					else if (forwardNum<backwardNum) {			
						if (backwardNum==max) {				
							mp.addEvidence(pComp,950);
							mp.addEvidence(pInc,50);					
						}
						else {
							mp.addEvidence(pComp,950);
							mp.addEvidence(pInc,50);
						}						
					} 
				}
				else if (forward&&!backward) {
					if (forwardNum<max) {
						mp.addEvidence(pComp,950);
						mp.addEvidence(pInc,50);	
					}
					else {
						mp.addEvidence(pComp,950);
						mp.addEvidence(pInc,50);
					}
					
				}
				else if (!forward&&backward) {
					if (backwardNum<max) {
						mp.addEvidence(pComp,950);
						mp.addEvidence(pInc,50);
					}
					else {
						mp.addEvidence(pComp,950);
						mp.addEvidence(pInc,50);
					}	
				}
				else if (!forward && !backward) {
					mp.addEvidence(pComp,500);
					mp.addEvidence(pInc,500);
				}
	
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}
		} 
	
		setUSRs(ups);
		
	}
	
	// looks for a shared instance between schema element A and B.
	// this is achieved through sampling
	private static Hashtable getExistenceDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException {
		// Tests one random instance per source element against every target, storing 1.0 on a hit
		// and 0.0 on a miss under the pair (from, to). Sources or targets without instances
		// produce no entry. A source whose sampling throws UninstantiatedException is reported to
		// standard error and skipped.
		Hashtable degrees = new Hashtable();
		for (int i=0;i<elementsA.length;i++) {
			SchemaElement from = elementsA[i];
			
			String randomInstance = null;
			
			int instances = from.numOfInstances();

			if (instances>0) {
				try {
					randomInstance = from.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
				for (int j=0;j<elementsB.length;j++) {
					SchemaElement to = elementsB[j];
					
					if (to.numOfInstances()>0) { 
						SchemaElementPair key = new SchemaElementPair(from,to);
						
						if (to.containsInstance(randomInstance))
							degrees.put(key,new Double(1));
						else
							degrees.put(key,new Double(0));
					}
				}
			}
		}
		return degrees;
	}
	
	/**
	 * Samples the same way as the array form; each list item is cast to SchemaElement, so any
	 * other object raises ClassCastException.
	 */
	private static Hashtable getExistenceDegrees(ArrayList elementsA, ArrayList elementsB) throws MatchException {
		Hashtable degrees = new Hashtable();
		for (Iterator itA=elementsA.iterator();itA.hasNext();) {
			SchemaElement from = (SchemaElement) itA.next();
			
			String randomInstance = null;
			
			int instances = from.numOfInstances();

			if (instances>0) {
				try {
					randomInstance = from.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
				for (Iterator itB=elementsB.iterator();itB.hasNext();) {
					SchemaElement to = (SchemaElement) itB.next();
					
					if (to.numOfInstances()>0) { 
						SchemaElementPair key = new SchemaElementPair(from,to);
						
						if (to.containsInstance(randomInstance))
							degrees.put(key,new Double(1));
						else
							degrees.put(key,new Double(0));
					}
				}
			}
		}
		return degrees;
	}
	
	// joins the attached elements' instances and the element's own instance at one random index with "+"
	private String getRandomInstance ( SchemaElement se ) throws MatchException {
		// One index is shared by the element and all its attached elements, so each attached
		// element needs at least randomIndex + 1 instances. With one attached value "a" and own
		// value "b" at that index, the result is "a+b"; with no attached elements it is the own
		// value alone.
		int numOfInstances = se.numOfInstances();							
		int randomIndex = Util.random(numOfInstances);
		
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements  = se.getAttachedElements();
		
		String instance = "";
		for (int i=0;i<attachedElements.length;i++) {
			instance += attachedElements[i].getInstances()[randomIndex]+"+";
		}
		instance += seInstances[randomIndex];
		
		return instance;	
	}
}
