/*
 * Turns instance counts into matching evidence. The pair constructor builds, for each pair, one
 * proposition covering the whole frame except two indices, chosen by which side has more
 * instances, and gives it the full mass of 1000. The two list constructors instead compute a
 * degree for every cross pair in each direction. They hand both tables to the inherited
 * setBidirectionalDegrees.
 */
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

public class NumberInstancesModule extends AbstractModule{
			

	public NumberInstancesModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException {
		
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);						
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(numForward, numBackward);
	}
	
	public NumberInstancesModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException {
		
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);						
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(numForward, numBackward);
	}
	
	public NumberInstancesModule(SchemaElementPair[] pairs ) 
	throws UninstantiatedException, MatchException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for(int i=0; i< pairs.length; i++){
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();
			
		    Proposition p = new Proposition(frame);
			p.setAll();
			
			// Example: 10 versus 20 instances clears indices 1 and 3, leaving 0, 2, 4 and 5; equal
			// counts, including both zero, clear 2 and 3.
			if(numFirst < numSecond){
				p.unset(1);
				p.unset(3);
			}
			else if(numFirst > numSecond){
				p.unset(1);
				p.unset(2);
			}
			else{
				p.unset(2);
				p.unset(3);
			}
			MassPotential mp = new TreeMassPotential(frame);
			// All 1000 units go to this single multi-index proposition, the same total the Jaro
			// module distributes across singletons.
			mp.addEvidence(p, 1000);
			ups[i] =new UncertainSchemaElementPair(pairs[i],mp);			
		}
		setUSRs(ups);			
	}
	
	
	/**
	 * 
	 * Returns a HashTable giving the degree of number of instance inclusion between candidates
	 * One direction is returned (A --> B)
	 * 
	 */
	private static Hashtable getNumberInstancesDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException{
		Hashtable degrees = new Hashtable();
		for(int i=0; i<elementsA.length; i++){
			SchemaElement from = elementsA[i];									
			int instancesFrom= -1;
			instancesFrom = from.numOfInstances();
			// Elements reporting zero or fewer instances are skipped, so no key involving them
			// appears in either direction's table.
			if(instancesFrom <= 0)
				continue;
			for(int j=0; j<elementsB.length; j++){
				SchemaElement to = elementsB[j];						
				int instancesTo= -1;
				instancesTo = to.numOfInstances();
				
				if(instancesTo <=0)
					continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				// The degree is 1 when from has no more instances than to, otherwise to/from; for
				// example 200 from and 50 to gives 0.25, so values lie in (0, 1].
				if(instancesFrom <= instancesTo)
					degrees.put(key, new Double(1));
				else
					degrees.put(key, new Double((double)instancesTo/(double)instancesFrom));
			}								
		}				
		return degrees;				
	}
	/**
	 * 
	 * Returns a HashTable giving the degree of number of instance inclusion between elementsA and elementsB
	 * 
	 */
	private static Hashtable getNumberInstancesDegrees(ArrayList elementsA, ArrayList elementsB) throws MatchException{
		// Same computation as the array version, over lists whose entries must be SchemaElement
		// for the casts to succeed.
		Hashtable degrees = new Hashtable();
		Iterator itA = elementsA.iterator();
		while(itA.hasNext()){
			SchemaElement from = (SchemaElement) itA.next();									
			int instancesFrom= -1;				
			instancesFrom = from.numOfInstances();
			if(instancesFrom <= 0)
				continue;
			Iterator itB = elementsB.iterator();
			while(itB.hasNext()){
				SchemaElement to = (SchemaElement) itB.next();														
				int instancesTo= -1;				
				instancesTo = to.numOfInstances();
				
				if(instancesTo <= 0)
					continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				if(instancesFrom <= instancesTo)
					degrees.put(key, new Double(1));
				else
					degrees.put(key, new Double((double)instancesTo/(double)instancesFrom));
			}								
		}		
		return degrees;
	}		
}
