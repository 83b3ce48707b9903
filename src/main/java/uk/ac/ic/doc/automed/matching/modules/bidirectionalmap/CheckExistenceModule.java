/*
 * Measures overlap between schema elements by sampling instances of one element and testing
 * whether the other contains them, in both directions. The list and array constructors build
 * forward and backward tables of 0/1 degrees through getExistenceDegrees and pass both to
 * setBidirectionalDegrees. The pair constructor instead takes several samples per pair, counts the
 * hits each way, and turns the counts into a mass potential over the module's frame, which it
 * stores through setUSRs. Every sample comes from getRandomInstance, so results can differ between
 * runs.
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

/**
 * 
 * This module checks whether random instances of one element also exist in the other, in both directions.
 * 
 *
 */

public class CheckExistenceModule extends AbstractModule {
    
    /**
     * The lists must hold SchemaElement objects, because getExistenceDegrees casts each item.
     * Forward means instances of A are looked up in B, and backward is the reverse.
     */
    public CheckExistenceModule (ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException {
        Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
        Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
        setBidirectionalDegrees(existenceForward, existenceBackward);
    }
    
    /**
     * Same flow as the list constructor, for arrays.
     */
    public CheckExistenceModule (SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException {
        Hashtable existenceForward = getExistenceDegrees(elementsA, elementsB);
        Hashtable existenceBackward = getExistenceDegrees(elementsB, elementsA);
        setBidirectionalDegrees(existenceForward, existenceBackward);
    }
       
    /**
     * Unlike the helper methods, this constructor does not catch UninstantiatedException from
     * getRandomInstance, so it passes to the caller.
     */
    public CheckExistenceModule (SchemaElementPair[] pairs) throws UninstantiatedException, MatchException {
        // MAX is both the number of samples per direction and the hit count that means every
        // sample was found.
        final int MAX = 5;
        UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
        
        for (int i = 0; i < pairs.length; i++) {
            SchemaElement first = pairs[i].getFirstElement();
            SchemaElement second = pairs[i].getSecondElement();
            int numFirst = first.numOfInstances();
            int numSecond = second.numOfInstances();
            System.out.println(pairs[i]);
            // Sampling only happens when both elements have instances. Otherwise the pair falls to
            // the else branch, which puts all mass on the full frame.
            if (numFirst > 0 && numSecond > 0) {
                boolean forward = false;
                boolean backward = false;
                int forwardNum = 0;
                int backwardNum = 0;
                
                int max = MAX;
                
                for (int j = 0; j < max; j++) {
                    System.out.println("try "  + j);
                    String randomInstanceFirst = first.getRandomInstance();
                    String randomInstanceSecond = second.getRandomInstance();
                    boolean forwardN = second.containsInstance(randomInstanceFirst);
                    boolean backwardN = first.containsInstance(randomInstanceSecond);
                    if (forwardN) forwardNum++;
                    if (backwardN) backwardNum++;
                    // forward becomes true once any sample hits. forwardNum and backwardNum each
                    // stay in the range 0 to MAX.
                    forward = forward || forwardN;
                    backward = backward || backwardN;
                }
                
                
                
                // p is the full frame when there are no hits. It has index 5 removed as soon as
                // either direction hits, and in those cases it carries the residual mass of 100.
                Proposition p = new Proposition(frame);
                p.setAll();
                if (forward || backward) p.unset(5);
                MassPotential mp = new TreeMassPotential(frame);
                // Each branch below spends a total mass of 1000. For example, 5 hits each way
                // gives 600 on {1}, 300 on every index except 0 and 5, and 100 on p. Three hits
                // each way gives 900 on {4} and 100 on p.
                if (forward && backward) {
                    if (forwardNum == backwardNum) {
                        if (forwardNum == MAX) {
                            Proposition p1 = new Proposition(frame);
                            p1.set(1);
                            Proposition p2 = new Proposition(frame);
                            p2.setAll();
                            p2.unset(0);
                            p2.unset(5);
                            mp.addEvidence(p1, 600d);
                            mp.addEvidence(p2, 300d);
                            mp.addEvidence(p, 100d);
                        } else {
                            Proposition p1 = new Proposition(frame);
                            p1.set(4);
                            mp.addEvidence(p1, 900d);
                            mp.addEvidence(p, 100d);
                        }
                    } else if (forwardNum > backwardNum) {
                        if (forwardNum == MAX) {
                            Proposition p1 = new Proposition(frame);
                            p1.set(2);
                            Proposition p2 = new Proposition(frame);
                            p2.set(2);
                            p2.set(4);
                            mp.addEvidence(p1, 600d);
                            mp.addEvidence(p2, 300d);
                            mp.addEvidence(p, 100d);
                        } else {
                            Proposition p1 = new Proposition(frame);
                            p1.set(4);
                            mp.addEvidence(p1, 900d);
                            mp.addEvidence(p, 100d);
                        }
                    } else if (forwardNum < backwardNum) {
                        if (backwardNum == MAX) {
                            Proposition p1 = new Proposition(frame);
                            p1.set(3);
                            Proposition p2 = new Proposition(frame);
                            p2.set(3);
                            p2.set(4);
                            mp.addEvidence(p1, 600d);
                            mp.addEvidence(p2, 300d);
                            mp.addEvidence(p, 100d);
                        } else {
                            Proposition p1 = new Proposition(frame);
                            p1.set(4);
                            mp.addEvidence(p1, 900d);
                            mp.addEvidence(p, 100d);
                       }
                    }
                } else if (forward && !backward) {
                    if (forwardNum < MAX) {
                        Proposition p1 = new Proposition(frame);
                        p1.set(4);
                        mp.addEvidence(p1, 900d);
                        mp.addEvidence(p, 100d);
                    } else {
                        Proposition p1 = new Proposition(frame);
                        p1.set(2);
                        Proposition p2 = new Proposition(frame);
                        p2.set(4);
                        p2.set(2);
                        mp.addEvidence(p1, 600d);
                        mp.addEvidence(p2, 300d);
                        mp.addEvidence(p, 100d);
                    }
                } else if (!forward && backward) {
                    if (backwardNum < MAX) {
                        Proposition p1 = new Proposition(frame);
                        p1.set(4);
                        mp.addEvidence(p1, 900d);
                        mp.addEvidence(p, 100d);
                    } else {
                        Proposition p1 = new Proposition(frame);
                        p1.set(3);
                        Proposition p2 = new Proposition(frame);
                        p2.set(4);
                        p2.set(3);
                        mp.addEvidence(p1, 600d);
                        mp.addEvidence(p2, 300d);
                        mp.addEvidence(p, 100d);
                   }
                } else if (!forward && !backward) {
                    Proposition p1 = new Proposition(frame);
                    p1.set(0);
                    p1.set(5);
                    Proposition p2 = new Proposition(frame);
                    p2.set(4);
                    p2.set(5);
                    p2.set(0);
                    mp.addEvidence(p1, 800d);
                    mp.addEvidence(p2, 200d);
                }
                ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
            } else {
                // With no instances on one side, all 1000 goes to the full frame, so no narrower
                // set is supported.
                Proposition p2 = new Proposition(frame);
                p2.setAll();
                MassPotential mp = new TreeMassPotential(frame);
                mp.addEvidence(p2, 1000d);
                ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
            }
        }
        // ups holds one uncertain pair per input pair, in input order.
        setUSRs(ups);
    }
    
    
    /**
     * For each element of A that has instances, draws one random instance and records 1.0 or 0.0
     * for every element of B that has instances. Elements without instances on either side add no
     * keys. Because only one instance is sampled, 0.0 means only that this particular instance was
     * absent.
     */
    private static Hashtable getExistenceDegrees (SchemaElement[] elementsA, SchemaElement[] elementsB) throws MatchException {
        Hashtable degrees = new Hashtable();
        for (int i = 0; i < elementsA.length; i++) {
            SchemaElement from = elementsA[i];
            String randomInstance = null;
            int instances = from.numOfInstances();
            if (instances > 0) {
                try {
                    randomInstance = from.getRandomInstance();
                } catch (UninstantiatedException e) {
                    System.err.println("Should never happen.");
                    e.printStackTrace();
                    continue;
                }
                for (int j = 0; j < elementsB.length; j++) {
                    SchemaElement to = elementsB[j];
                    if (to.numOfInstances() > 0) {
                        SchemaElementPair key = new SchemaElementPair(from, to);
                        if (to.containsInstance(randomInstance)) {
                            degrees.put(key, new Double(1.0));
                        } else {
                            degrees.put(key, new Double(0.0));
                        }
                    }
                }
            }
        }
        return degrees;
    }
    
    
    /**
     * Same logic as the array version. Both lists must contain SchemaElement objects.
     */
    private static Hashtable getExistenceDegrees (ArrayList elementsA, ArrayList elementsB) throws MatchException {
        Hashtable degrees = new Hashtable();
        for (Iterator itA = elementsA.iterator(); itA.hasNext();) {
            SchemaElement from = (SchemaElement) itA.next();
            String randomInstance = null;
            int instances = from.numOfInstances();
            if (instances > 0) {
                try {
                    randomInstance = from.getRandomInstance();
                } catch (UninstantiatedException e) {
                    System.err.println("Should never happen.");
                    e.printStackTrace();
                    continue;
                }
                for (Iterator itB = elementsB.iterator(); itB.hasNext(); ) {
                    SchemaElement to = (SchemaElement) itB.next();
                    if (to.numOfInstances() > 0) {
                        SchemaElementPair key = new SchemaElementPair(from, to);
                        if (to.containsInstance(randomInstance)) {
                            degrees.put(key, new Double(1.0));
                        } else {
                            degrees.put(key, new Double(0.0));
                        }
                    }
                }
            }
        }
        return degrees;
    }
}
