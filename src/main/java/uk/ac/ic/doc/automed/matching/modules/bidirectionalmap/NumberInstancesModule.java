/*
 * Rates schema element pairs by comparing how many instances each element holds. The list and
 * array constructors build a forward and a backward ratio table with getNumberInstancesDegrees and
 * pass both to setBidirectionalDegrees. The pair constructor instead gives each pair a mass
 * potential whose only evidence is a proposition chosen by whether the first element has fewer,
 * more or equally many instances. The frame, setUSRs and setBidirectionalDegrees come from
 * AbstractModule.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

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

public class NumberInstancesModule extends AbstractModule {
	
	public NumberInstancesModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException{
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		setBidirectionalDegrees(numForward, numBackward);
	}
	
	public NumberInstancesModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException{
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		setBidirectionalDegrees(numForward, numBackward);
	}
	
	/**
	 * Starting from every frame member set, exactly one of indices 1, 2 and 3 stays set: 2 when
	 * the first element has fewer instances, 3 when it has more, and 1 when the counts are equal.
	 * Indices outside 1 to 3 are never cleared.
	 */
	public NumberInstancesModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for(int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();
			
			Proposition p = new Proposition(frame);
			p.setAll();
			if (numFirst < numSecond) {
				p.unset(1);
				p.unset(3);
			} else if (numFirst > numSecond) {
				p.unset(1);
				p.unset(2);
			} else {
				p.unset(2);
				p.unset(3);
			}
			MassPotential mp = new TreeMassPotential(frame);
			mp.addEvidence(p, 1000);
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		setUSRs(ups);
	}
	
	/**
	 * The degree is 1 when from has no more instances than to, and otherwise to divided by from.
	 * The ratio is asymmetric: with 200 and 50 instances, the forward pair gets 0.25, while the
	 * swapped backward call gives that pair 1. Pairs where either side has no instances get no
	 * entry.
	 */
	private static Hashtable getNumberInstancesDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException {
		Hashtable degrees = new Hashtable();
		SchemaElement from, to;
		for(int i = 0; i < elementsA.length; i++) {
			from = elementsA[i];
			int instancesFrom = -1;
			instancesFrom = from.numOfInstances();
			if(instancesFrom <= 0) continue;
			for(int j = 0; j < elementsB.length; j++) {
				to = elementsB[j];
				int instancesTo = -1;
				instancesTo = to.numOfInstances();	
				if(instancesTo <= 0) continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				if(instancesFrom <= instancesTo)
					degrees.put(key, new Double(1));
				else
					degrees.put(key, new Double((double)instancesTo/instancesFrom));
			}
		}			
		return degrees;
	}
	
	/**
	 * Uses the same rule as the array overload, but walks lists and casts each item to
	 * SchemaElement.
	 */
	private static Hashtable getNumberInstancesDegrees(ArrayList elementsA, ArrayList elementsB) throws MatchException {
		Hashtable degrees = new Hashtable();
		SchemaElement from, to;
		Iterator itA = elementsA.iterator();
		while(itA.hasNext()) {
			from = (SchemaElement)itA.next();
			int instancesFrom = -1;
			instancesFrom = from.numOfInstances();
			if(instancesFrom <= 0) continue;
			Iterator itB = elementsB.iterator();
			while(itB.hasNext()) {
				to = (SchemaElement)itB.next();
				int instancesTo = -1;
				instancesTo = to.numOfInstances();	
				if(instancesTo <= 0) continue;
				SchemaElementPair key = new SchemaElementPair(from, to);
				if(instancesFrom <= instancesTo)
					degrees.put(key, new Double(1));
				else
					degrees.put(key, new Double((double)instancesTo/instancesFrom));
			}
		}
		return degrees;		
	}

}
