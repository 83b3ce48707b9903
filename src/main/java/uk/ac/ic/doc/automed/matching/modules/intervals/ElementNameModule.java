package uk.ac.ic.doc.automed.matching.modules.intervals;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class ElementNameModule extends AbstractModule{

	/*
	 * Constructors
	 */
	public ElementNameModule(ArrayList elementsA, ArrayList elementsB){
		// The second call swaps the arguments, so the backward table holds the reversed scores
		// described below.
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		setBidirectionalDegrees(namesForward, namesBackward);
	}
	
	public ElementNameModule(SchemaElement[] elementsA, SchemaElement[] elementsB){
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		setBidirectionalDegrees(namesForward, namesBackward);
	}
	
	public ElementNameModule(SchemaElementPair[] pairs) throws UninstantiatedException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		
		for (int i=0; i<pairs.length; i++){
			//get the two elements within the SchemaElementPair
			SchemaElement first = (SchemaElement)pairs[i].getFirstElement();
			SchemaElement second = (SchemaElement)pairs[i].getSecondElement();
			
			String firstName = first.getName();
			String secondName = second.getName();
			
			//equal names or names that are substrings
			//of each other get specific evidence,
			//anything else is 'I don't know'
			
			MassPotential mp = new TreeMassPotential(frame);
			Proposition p1 = new Proposition(frame);
			p1.setAll();
			// Equality is tested before containment, so identical names always get index 1. Names
			// must not be null. An empty name is contained in every name, since indexOf("")
			// returns 0, so it always lands in a containment branch.
			if(firstName.equals(secondName)){
				Proposition p2 = new Proposition(frame);
				p2.set(1);
				// 700 + 300 here, 600 + 400 for containment and 1000 on the full frame otherwise,
				// so each potential totals 1000.
				mp.addEvidence(p2, 700.0d);
				mp.addEvidence(p1, 300.0d);
			}else if (firstName.indexOf(secondName)>=0){
				//the second name is contained in the first
				Proposition p2 = new Proposition(frame);
				p2.set(2);
				mp.addEvidence(p2, 600.0d);
				mp.addEvidence(p1, 400.0d);
			}else if (secondName.indexOf(firstName)>=0){
				//the first name is contained in the second
				Proposition p2 = new Proposition(frame);
				p2.set(3);
				mp.addEvidence(p2, 600.0d);
				mp.addEvidence(p1, 400.0d);
			}else mp.addEvidence(p1, 1000.0d);
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		
		setUSRs(ups);
	}
	
	
	/*
	 * Private helper methods
	 */
	private static Hashtable getNameComparisonDegrees(SchemaElement[] elementsA,
			SchemaElement[] elementsB) {
		// Stores an entry for every (from, to) pair. The score is asymmetric: "customer_id" to
		// "id" scores 1, while "id" to "customer_id" scores 0.2, so forward and backward tables
		// differ for contained names.
		Hashtable degrees = new Hashtable();
		
		for (int i=0; i<elementsA.length;i++){
			SchemaElement from = elementsA[i];
			String fromName = from.getName();
			for (int j=0; j<elementsB.length; j++){
				SchemaElement to = elementsB[j];
				String toName = to.getName();
				SchemaElementPair key = new SchemaElementPair(from, to);
				if (fromName.equals(toName)){
					degrees.put(key, new Double(1));
				}else if (fromName.indexOf(toName)>=0){
					//the target name is contained in the source name
					degrees.put(key, new Double(1));
				}else if (toName.indexOf(fromName)>=0){
					//the source name is contained in the target name
					degrees.put(key, new Double(0.2));
				}else degrees.put(key, new Double(0));
			}
			
		}
		
		return degrees;
	}


	private static Hashtable getNameComparisonDegrees(ArrayList elementsA,
			ArrayList elementsB) {
		// Same rules as the array version; items must be SchemaElement or the cast fails.
		Hashtable degrees = new Hashtable();
		
		for (Iterator itA=elementsA.iterator(); itA.hasNext();){
			SchemaElement from = (SchemaElement)itA.next();
			String fromName = from.getName();
			for (Iterator itB=elementsB.iterator(); itB.hasNext();){
				SchemaElement to = (SchemaElement)itB.next();
				String toName = to.getName();
				SchemaElementPair key = new SchemaElementPair(from, to);
				if (fromName.equals(toName)){
					degrees.put(key, new Double(1));
				}else if (fromName.indexOf(toName)>=0){
					//the target name is contained in the source name
					degrees.put(key, new Double(1));
				}else if (toName.indexOf(fromName)>=0){
					//the source name is contained in the target name
					degrees.put(key, new Double(0.2));
				}else degrees.put(key, new Double(0));
			}
			
		}
		
		return degrees;
	}

}
