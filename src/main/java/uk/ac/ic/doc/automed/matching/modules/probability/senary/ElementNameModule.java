package uk.ac.ic.doc.automed.matching.modules.probability.senary;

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

/** This module finds out the relationship between different
 *  schema elements based on the substring comparison of their
 *  names.
 *
 *  Outputs a USR object of Matrix and tuple form or an Array 
 *  of UncertainSchemaElementPair objects.
 */

public class ElementNameModule extends AbstractModule {
        
    /** Create a probabilistic module to calculate the relationship between
     *  the elements of the two schemas.
     *
     *  @param elementsA the first schema to match of type SchemaElement[]
     *  @param elementsB the second schema to match of type SchemaElement[]
     */	
    public ElementNameModule(SchemaElement[] elementsA, SchemaElement[] elementsB) {
        // The backward call swaps the arrays, so each pair is scored from both sides. With names
        // "cust_name" and "name", the forward table holds 1.0 for (cust_name, name) and the
        // backward table 0.2 for (name, cust_name).
        Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
        Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
        setBidirectionalDegrees(namesForward, namesBackward);
    }
        	
    /** Create a probabilistic module to calculate the relationship between
     *  the elements of the two schemas.
     *
     *  @param elementsA the first schema to match of type ArrayList
     *  @param elementsB the second schema to match of type ArrayList
     */
    public ElementNameModule(ArrayList elementsA, ArrayList elementsB) {
        // Same two-way scoring as the array constructor, keyed by (from, to) in each table.
        Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
        Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
        setBidirectionalDegrees(namesForward, namesBackward);
    }
        
    /** Create a probabilistic module to calculate the relationship between
     *  each element pair.
     *
     *  @param pairs an array of SchemaElementPair instances
     */
    public ElementNameModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for(int i=0; i<pairs.length; i++) {			
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			String firstName = first.getName();
			String secondName = second.getName();
			
			//Define singleton Mass sets
			Proposition pEq = new Proposition(frame); pEq.set(1);
			Proposition pSup = new Proposition(frame); pSup.set(3);
			Proposition pSub = new Proposition(frame); pSub.set(2);
			Proposition pOver = new Proposition(frame); pOver.set(4);
			Proposition pDis = new Proposition(frame); pDis.set(5);
			Proposition pInc = new Proposition(frame); pInc.set(0);			
			//Holder of mass function
			MassPotential mp = new TreeMassPotential(frame);
			// equals and indexOf are case-sensitive, so names that differ only in case fall
			// through to the unrelated-names spread.
			if(firstName.equals(secondName)) { //The strings are identical
				mp.addEvidence(pEq,750);
				mp.addEvidence(pSub,50); mp.addEvidence(pSup,50);
				mp.addEvidence(pOver,50); mp.addEvidence(pDis,50); mp.addEvidence(pInc,50);
			} else { //Search for substring match...
				// Identity is tested first, so these substring branches only see differing names.
				// For example, "cust_name" as first and "name" as second give pSub 500, with 100
				// on each other proposition.
				if(firstName.indexOf(secondName) >= 0) { // The first string is more specific
					mp.addEvidence(pSub,500); //Subset because first has the greater set of words
					mp.addEvidence(pEq,100); mp.addEvidence(pSup,100); mp.addEvidence(pOver,100);
					mp.addEvidence(pDis,100); mp.addEvidence(pInc,100);
				} else if(secondName.indexOf(firstName) >= 0) { //The second string is more specific
					mp.addEvidence(pSup,500); //Superset because second is subset of word set
					mp.addEvidence(pEq,100); mp.addEvidence(pSub,100); mp.addEvidence(pOver,100);
					mp.addEvidence(pDis,100); mp.addEvidence(pInc,100);
				} else { //Neither is substring of each other
					//Essentially no information other than they are not equivalent due to not identical. However the probability of being
					//Identical is very low (Since we have already discounted substring probabilities from SUB and SUP) but there is a
					//relatively high probability that they are existence based (i.e. OVER and DIS) degenerates.  INC (or U) then gets
					//Most of this belief
					mp.addEvidence(pInc,175);
					// 175 + 5 x 165 = 1000, the same total as the identical and substring
					// branches.
					mp.addEvidence(pDis,165); mp.addEvidence(pOver,165); mp.addEvidence(pSub,165);
					mp.addEvidence(pSup,165); mp.addEvidence(pEq,165);
				}
			}
			ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
		}
		setUSRs(ups);
    }    	
		
    /** A private static method that does the work of comparing names in any of the
     *  constructor methods.
     */		
    private static Hashtable getNameComparisonDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) {
        // Every (from, to) combination gets a key, unlike the existence degrees, because names
        // need no instances.
        Hashtable degrees = new Hashtable();
        for(int i=0; i<elementsA.length; i++) {
            SchemaElement from = elementsA[i];
            String fromName = from.getName();
            for(int j=0; j<elementsB.length; j++) {
                SchemaElement to = elementsB[j];
                String toName = to.getName();
				//Hash uses equals, need a safe way to prevent searching twice...
				SchemaElementPair key = new SchemaElementPair(from,to);				
                // Identical names and from-contains-to both score 1.0, so the degree alone cannot
                // tell them apart. Only to-contains-from scores 0.2.
                if(fromName.equals(toName)) {//The strings are identical
                    degrees.put(key,new Double(1.0));
                } else { //Search for substring...
                    if(fromName.indexOf(toName) >= 0) { // The first string is more specific
                        degrees.put(key,new Double(1.0)); // Subset therefore 1.0 membership degree
                    } else if(toName.indexOf(fromName) >= 0) { // The second string is more specific
                        degrees.put(key,new Double(0.2)); // Superset therefore is "LIKE" subset membership degree (don't know actual)
                    } else { //Neither is substring of each other
                        degrees.put(key,new Double(0.0)); // Therefore membership degree(s) are impossible
                    }
				}
			}
		}
        return degrees;
    }
    	
    /** A private static method that does the work of comparing names in any of the
     *  constructor methods.
     */		
    private static Hashtable getNameComparisonDegrees(ArrayList elementsA, ArrayList elementsB) {
        // Same scoring as the array version, walking the lists in order. Entries must be
        // SchemaElement objects, or the cast throws ClassCastException.
        Hashtable degrees = new Hashtable();
        Iterator itA = elementsA.iterator();
		while(itA.hasNext()) {
            SchemaElement from = (SchemaElement)itA.next();
            String fromName = from.getName();
            Iterator itB = elementsB.iterator();
			while(itB.hasNext()) {
                SchemaElement to = (SchemaElement)itB.next();
                String toName = to.getName();
				//Hash uses equals, need a safe way to prevent searching twice...
				SchemaElementPair key = new SchemaElementPair(from,to);				
                if(fromName.equals(toName)) {//The strings are identical
                    degrees.put(key,new Double(1.0));
				} else { //Search for substring...
                    if(fromName.indexOf(toName) >= 0) { // The first string is more specific
                        degrees.put(key,new Double(1.0)); // Subset therefore 1.0 membership degree
                    } else if(toName.indexOf(fromName) >= 0) { // The second string is more specific
                        degrees.put(key,new Double(0.2)); // Superset therefore is "LIKE" subset membership degree (don't know actual)
                    } else { //Neither is substring of each other
                        degrees.put(key,new Double(0.0)); // Therefore membership degree(s) are impossible
                    }
				}
			}
		}
        return degrees;
    }
	
}
