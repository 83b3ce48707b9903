/*
 * Scores schema element pairs by comparing element names. The pairs constructor gives each pair a
 * mass potential over pComp and pInc, based on whether the names are equal or one contains the
 * other. The list and array constructors build a degree table for each direction and pass both to
 * the inherited setBidirectionalDegrees.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.binary;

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

public class ElementNameModule extends AbstractModule {
	
	public ElementNameModule(ArrayList elementsA, ArrayList elementsB) {		
		// The backward table is keyed by (B, A); containment scoring is not symmetric, so it can
		// hold a different value for the same two elements.
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(namesForward, namesBackward);
	}
	
	public ElementNameModule(SchemaElement[] elementsA, SchemaElement[] elementsB) {		
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		
		setBidirectionalDegrees(namesForward, namesBackward);
	}	
		
	public ElementNameModule(SchemaElementPair[] pairs) throws UninstantiatedException {
							 
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
				 			
		for (int i=0;i<pairs.length;i++) {			
			
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			String firstName = first.getName();
			String secondName = second.getName();
										
			Proposition pComp = new Proposition(frame);
			pComp.set(6);
			Proposition pInc = new Proposition(frame);
			pInc.set(0);
							
			MassPotential mp = new TreeMassPotential(frame);  
			
			// equal names give the strongest evidence, sub-strings slightly less
			// "=" must come first since indexOf covers it 
			
			if (firstName.equals(secondName)) {
						
				mp.addEvidence(pComp,950);
				mp.addEvidence(pInc,50);
							
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}
			else if (firstName.indexOf(secondName)>=0||secondName.indexOf(firstName)>=0) {
				
				mp.addEvidence(pComp,900);
				mp.addEvidence(pInc,100);
									
				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
			}
			else {
						
				mp.addEvidence(pComp,500);
				mp.addEvidence(pInc,500);				

				ups[i] = new UncertainSchemaElementPair(pairs[i],mp);													  
			}			
		}
	
		setUSRs(ups);
	}
		
	// assumes the same name is a 1.0 degree match
	private static Hashtable getNameComparisonDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) {
		// Every (from, to) pair gets an entry: 1.0 when the names are equal or fromName contains
		// toName, 0.2 when only toName contains fromName, otherwise 0.0. E.g. from "order_id" to
		// "id" scores 1.0, while from "id" to "order_id" scores 0.2.
		Hashtable degrees = new Hashtable();
		for (int i=0;i<elementsA.length;i++) {
			SchemaElement from = elementsA[i];
			
			String fromName = from.getName();
			
			for (int j=0;j<elementsB.length;j++) {
				SchemaElement to = elementsB[j];
				
				String toName = to.getName();
				
				SchemaElementPair key = new SchemaElementPair(from,to);
				
				if (fromName.equals(toName))
					degrees.put(key,new Double(1));
				else 
					if (fromName.indexOf(toName)>=0)
						degrees.put(key,new Double(1));
					else 
						if (toName.indexOf(fromName)>=0)
							degrees.put(key,new Double(0.2));					
						else 
							degrees.put(key,new Double(0));
					
			}
		}
		return degrees;
	}
	
	private static Hashtable getNameComparisonDegrees(ArrayList elementsA, ArrayList elementsB) {
		// Scores the same way as the array form; list items are cast to SchemaElement.
		Hashtable degrees = new Hashtable();
		for (Iterator itA=elementsA.iterator();itA.hasNext();) {
			SchemaElement from = (SchemaElement) itA.next();
			
			String fromName = from.getName();
			
			for (Iterator itB=elementsB.iterator();itB.hasNext();) {
				SchemaElement to = (SchemaElement) itB.next();
				
				String toName = to.getName();
				
				SchemaElementPair key = new SchemaElementPair(from,to);
				
				if (fromName.equals(toName))
					degrees.put(key,new Double(1));
				else 
					if (fromName.indexOf(toName)>=0)
						degrees.put(key,new Double(1));
					else 
						if (toName.indexOf(fromName)>=0)
							degrees.put(key,new Double(0.2));					
						else 
							degrees.put(key,new Double(0));
					
			}
		}
		return degrees;
	}
		
}
