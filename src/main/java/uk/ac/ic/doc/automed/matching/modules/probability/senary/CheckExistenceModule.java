package uk.ac.ic.doc.automed.matching.modules.probability.senary;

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

/**
* Generates a USR of uncertain schema element relationships by sampling instances
* at random and checking whether they exist in the other element of each pair combination.
*
* Outputs an Array of UncertainSchemaElementPair instances
*
*/
public class CheckExistenceModule extends AbstractModule {
     
    /**
    * Calculate an Mass Function for between each element of schema 1 with each element
    * and an Mass Function for between each element of schema 2 with each element and
    * call setBidirectionalDegrees to set the USR.
    *
    * @param elementsA - just list of SchemaElement objects
    * @param elementsB - just list of SchemaElement objects
    */
    public CheckExistenceModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException {
        Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
        // The second call swaps the arguments. Its table holds checks of B instances against A
        // elements, keyed by (B element, A element) pairs. setBidirectionalDegrees receives the
        // A-to-B table first.
        Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
        setBidirectionalDegrees(existenceForward, existenceBackward);
    }
        
    /**
    * Calculate an Mass Function for between each element of schema 1 with each element
    * and an Mass Function for between each element of schema 2 with each element and
    * call setBidirectionalDegrees to set the USR.
    *
    * @param elementsA - just list of SchemaElement objects
    * @param elementsB - just list of SchemaElement objects
    */
    public CheckExistenceModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException {
        Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
        // Same swap as the array constructor: the backward table is keyed by (B element, A
        // element) pairs.
        Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
        setBidirectionalDegrees(existenceForward, existenceBackward);
    }
        
    /**
    * For this constructor the USR is generated directly as there are only two elements to compare.
    *
    * @param pairs - an array of SchemaElementPairs instances
    */
    public CheckExistenceModule(SchemaElementPair[] pairs) throws UninstantiatedException, MatchException {
        UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
        for(int i=0; i<pairs.length; i++) {
            SchemaElement first = pairs[i].getFirstElement();
            SchemaElement second = pairs[i].getSecondElement();

			//Check the number of instances: if 0, fill in a blank Mass Function
            int numFirst = first.numOfInstances();
            int numSecond = second.numOfInstances();
            //Define singleton Mass sets...
            Proposition pEq = new Proposition(frame); pEq.set(1);
            Proposition pSup = new Proposition(frame); pSup.set(3);
            Proposition pSub = new Proposition(frame); pSub.set(2);
            Proposition pOver = new Proposition(frame); pOver.set(4);
            Proposition pDis = new Proposition(frame); pDis.set(5);
            Proposition pInc = new Proposition(frame); pInc.set(0);
            //Holder of mass function
            MassPotential mp = new TreeMassPotential(frame);
            // Sampling needs at least one instance on each side. A pair with an empty element
            // skips sampling and gets the spread mass function below.
            if(numFirst > 0 && numSecond > 0) {
                boolean forward = false, backward = false; //holder for boolean logic values
                int forwardNum = 0, backwardNum = 0; //Counters of number of correct states
                //For each state of the two lists calculate the forward and backward probabilities.
                int max = 5;
                // Each of the five rounds draws one instance from each side, so forwardNum and
                // backwardNum each run from 0 to 5. For example, 5 of 5 first instances found in
                // second and 3 of 5 the other way gives the subset weights 650, 250 and 100.
                for(int j=0; j<max; j++) {
                    //Get a random string from each Schemas instance list...
                    String randomInstanceFirst = getRandomInstance(first); //Random selection
                    String randomInstanceSecond = getRandomInstance(second); //Random selection
                    //Check to see if instances are contained in each list...
                    boolean forwardN = second.containsInstance(randomInstanceFirst);
                    boolean backwardN = first.containsInstance(randomInstanceSecond);
                    if(forwardN) forwardNum++;
					if(backwardN) backwardNum++;
                    //Boolean 'or' of the samples
                    forward = forward || forwardN;
					backward = backward || backwardN;
                }
                //Anaylse probabilities
                if(forward && backward) { //Equivalent or overlaps
                    // The three comparisons cover every case, so mp always receives evidence in
                    // this branch.
                    if(forwardNum == backwardNum) { //equal or overlaps
                        if(forwardNum == max) { //Equal
                            // Each branch's weights add up to 1000: here 525 + 3 x 150 + 25.
                            mp.addEvidence(pEq,525);
                            mp.addEvidence(pSub,150); mp.addEvidence(pSup,150); mp.addEvidence(pOver,150);
                            mp.addEvidence(pInc,25);
                        } else { //Overlaps
                            mp.addEvidence(pOver,900); mp.addEvidence(pInc,100);
                        }
                    } else if(forwardNum > backwardNum) { //subset or overlaps
                        if(forwardNum == max) { //subset
                            mp.addEvidence(pSub,650); mp.addEvidence(pOver,250); mp.addEvidence(pInc,100);
                        } else { //overlaps
                            mp.addEvidence(pOver,900); mp.addEvidence(pInc,100);
                        }
                    } else if(forwardNum < backwardNum) { //superset or overlaps
                        if(backwardNum == max) { //superset
                            mp.addEvidence(pSup,650); mp.addEvidence(pOver,250); mp.addEvidence(pInc,100);
                        } else { //overlaps
                            mp.addEvidence(pOver,900); mp.addEvidence(pInc,100);
                        }
                    }
                    ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
                } else { //Subset, superset, overlaps or disjoint
                    if(forward && !backward) { //Subset or overlaps
                        if(forwardNum < max) { //Overlaps
                            mp.addEvidence(pOver,900); mp.addEvidence(pInc,100);
                        } else { //Subset
                            mp.addEvidence(pSub,650); mp.addEvidence(pOver,250); mp.addEvidence(pInc,100);
                        }
                    } else if(!forward && backward) {//Superset or overlaps
                        if(backwardNum < max) { //Overlaps
                            mp.addEvidence(pOver,900); mp.addEvidence(pInc,100);
                        } else { //Superset
                            mp.addEvidence(pSup,650); mp.addEvidence(pOver,250); mp.addEvidence(pInc,100);
                        }
                    } else if(!forward && !backward) { //Disjoint
                        // No sample hit in either direction; 400 + 400 + 200 = 1000.
                        mp.addEvidence(pDis,400); mp.addEvidence(pInc,400); mp.addEvidence(pOver,200);
                    }
                    ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
                }
            } else { //At least one schema element is empty so add a uniform blank mass function
                // 175 + 5 x 165 = 1000, the same spread ElementNameModule gives to unrelated
                // names.
                mp.addEvidence(pInc,175); mp.addEvidence(pDis,165); mp.addEvidence(pOver,165); mp.addEvidence(pSub,165);
                mp.addEvidence(pSup,165); mp.addEvidence(pEq,165); 
                ups[i] = new UncertainSchemaElementPair(pairs[i],mp);
            }
        }
        setUSRs(ups);
    }
	
    /**
    * Gets the existence degrees of the elements of A in the elements of B.
    * Retrieves a random instance of each element of A and checks for
    * its existence in each element of B.
    *
    * @param elementsA - the source schema elements to search from
    * @param elementsB - the target schema elements to search within
    * @return the existence degree of each pair (where 1 = true and 0 = false)
    * @throws MatchException
    */
    private static Hashtable getExistenceDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException {
        Hashtable degrees = new Hashtable();
        for(int i=0; i<elementsA.length; i++) { //For each element in A
			SchemaElement from = elementsA[i];
            String randomInstance = null;
            // One random instance per source element is reused against every target, so each
            // degree is exactly 1.0 or 0.0.
            int instances = from.numOfInstances();
            // A source with no instances adds no keys. Neither does a source whose instance cannot
            // be fetched: the error is printed and the loop moves on.
            if(instances > 0) { //If no instances we avoid this instance
				try {
                    randomInstance = from.getRandomInstance(); //Get a random instance
                } catch (UninstantiatedException e) { //This should never occur
					System.err.println("Should never happen."); e.printStackTrace(); continue;
                }
                for(int j=0; j<elementsB.length; j++) { //Foreach element in B (i.e. the keys of the map returned)
                    SchemaElement to = elementsB[j];
                    // Targets with no instances get no key at all, so a missing key means untested
                    // rather than 0.0.
                    if(to.numOfInstances() > 0) { //If an the element to search within does not contain any instance then ignore
						//Hash uses equals, need a safe way to prevent searching twice for same Key-Pair
						SchemaElementPair key = new SchemaElementPair(from,to);
                        if(to.containsInstance(randomInstance)) { degrees.put(key,new Double(1.0)); } //Target contains source at random.
                        else { degrees.put(key,new Double(0.0)); } //Target does not contain source at random.
                    }
                }
            }
        }
        return degrees;
    }
	
    /**
    * Gets the existence degrees of the elements of A in the elements of B.
    * Retrieves a random instance of each element of A and checks for
    * its existence in each element of B.
    *
    * @param elementsA - the source schema elements to search from
    * @param elementsB - the target schema elements to search within
    * @return the existence degree of each pair (where 1 = true and 0 = false)
    * @throws MatchException
    */
    private static Hashtable getExistenceDegrees(ArrayList elementsA, ArrayList elementsB) throws MatchException {
        Hashtable degrees = new Hashtable();
        Iterator itA = elementsA.iterator();
		while(itA.hasNext()) { //For each element in A
            // List entries must be SchemaElement objects, or this cast throws ClassCastException.
            SchemaElement from = (SchemaElement)itA.next();
            String randomInstance = null;
            // Same rules as the array version: empty sources and targets add no keys, and one
            // sampled instance serves every target.
            int instances = from.numOfInstances();
            if(instances > 0) { //If no instances we avoid this instance
				try {
                    randomInstance = from.getRandomInstance(); //Get a random instance
                } catch (UninstantiatedException e) { //This should never occur
					System.err.println("Should never happen."); e.printStackTrace(); continue;
                }
                Iterator itB = elementsB.iterator();
				while(itB.hasNext()) { //Foreach element in B (i.e. the keys of the map returned)
                    SchemaElement to = (SchemaElement)itB.next();
                    if(to.numOfInstances() > 0) { //If an element contains instances
						//Hash uses equals, need a safe way to prevent searching twice for same Key-Pair
						SchemaElementPair key = new SchemaElementPair(from,to);
                        if(to.containsInstance(randomInstance)) { degrees.put(key,new Double(1.0)); } //Target contains source at random.
                        else { degrees.put(key,new Double(0.0)); } //Target does not contain source at random.
                    }
                }
            }
        }
        return degrees;
    }
	
    /**Get a random instance string from a SchemaElement object.
	    *
	    * @param se the SchemaElement object that need the instance string from.
	    * @return the random instance string.
	    */
    private String getRandomInstance(SchemaElement se) throws MatchException {
		// The index is drawn once and used in every attached element's instance array as well.
		// Those arrays must be aligned with this element's instances and hold at least
		// numOfInstances entries, or the lookup throws ArrayIndexOutOfBoundsException.
		int numOfInstances = se.numOfInstances();
		int i = Util.random(numOfInstances);
		String[] seInstances = se.getInstances();
		SchemaElement[] attachedElements = se.getAttachedElements();
		// Joins the attached values and then the element's own value with "+". For example, one
		// attached instance "7" and own instance "x" give "7+x". containsInstance is then asked
		// about this composite string, whereas getExistenceDegrees uses se.getRandomInstance().
		String instance = "";
		for(int j=0; j<attachedElements.length; j++) { instance += attachedElements[j].getInstances()[i] + "+"; }
		instance += seInstances[i];
		return instance;
	}	
}
