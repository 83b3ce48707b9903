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
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/**
 * Number of instances module
 * 
 */
public class NumberInstancesModule extends AbstractModule {

	/**
	 * Constructor for NumberofInstancesModule
	 * 
	 * @param elementsA
	 *            element list
	 * @param elementsB
	 *            element list
	 * @throws UninstantiatedException
	 * @throws MatchException
	 */
	public NumberInstancesModule(ArrayList elementsA, ArrayList elementsB)
			throws UninstantiatedException, MatchException {
		// The forward and backward tables come from the same routine with the argument lists
		// swapped, so each holds degrees for every cross pair seen from one side.
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		setBidirectionalDegrees(numForward, numBackward);
	}

	/**
	 * Constructor for NumberofInstancesModule
	 * 
	 * @param elementsA
	 *            array of SchemaElements
	 * @param elementsB
	 *            array of SchemaElements
	 * @throws UninstantiatedException
	 * @throws MatchException
	 */
	public NumberInstancesModule(SchemaElement[] elementsA,
			SchemaElement[] elementsB) throws UninstantiatedException,
			MatchException {
		// Same as the list constructor, for arrays of SchemaElement.
		Hashtable numForward = getNumberInstancesDegrees(elementsA, elementsB);
		Hashtable numBackward = getNumberInstancesDegrees(elementsB, elementsA);
		setBidirectionalDegrees(numForward, numBackward);
	}

	/**
	 * Constructor for NumberofInstancesModule
	 * 
	 * @param pairs
	 *            SchemaElementPair array
	 * @throws UninstantiatedException
	 * @throws MatchException
	 */
	public NumberInstancesModule(SchemaElementPair[] pairs)
			throws UninstantiatedException, MatchException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i=0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			int numFirst = first.numOfInstances();
			int numSecond = second.numOfInstances();
			Proposition pEq = new Proposition(frame);
			pEq.set(1);
			Proposition pSup = new Proposition(frame);
			pSup.set(3);
			Proposition pSub = new Proposition(frame);
			pSub.set(2);
			Proposition pOver = new Proposition(frame);
			pOver.set(4);
			Proposition pDis = new Proposition(frame);
			pDis.set(5);
			Proposition pInc = new Proposition(frame);
			pInc.set(0);

			MassPotential mp = new TreeMassPotential(frame);
				// Only the instance counts are compared. Overlap, disjoint and incompatible always
				// get 200 each, and the remaining 400 of the 1000 goes to subset, superset or
				// equivalence. Fewer instances in the first element point to subset, more point to
				// superset.
				if (numFirst < numSecond) {
					mp.addEvidence(pSub, 400);
					mp.addEvidence(pOver, 200);
					mp.addEvidence(pDis, 200);
					mp.addEvidence(pInc, 200);
				} else if (numFirst > numSecond) {
					mp.addEvidence(pSup, 400);
					mp.addEvidence(pOver, 200);
					mp.addEvidence(pDis, 200);
					mp.addEvidence(pInc, 200);
				} else {
					mp.addEvidence(pEq, 400);
					mp.addEvidence(pOver, 200);
					mp.addEvidence(pDis, 200);
					mp.addEvidence(pInc, 200);
				}
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		setUSRs(ups);
	}

	/**
	 * Get number of instance degrees between element B and element A
	 * 
	 * @param elementsA
	 *            SchemaElement array
	 * @param elementsB
	 *            SchemaElement array
	 * @return number of instance degree list
	 * @throws MatchException
	 */
	private static Hashtable getNumberInstancesDegrees(
			SchemaElement[] elementsA, SchemaElement[] elementsB)
			throws MatchException {
		// Degree is 1 when the source has no more instances than the target, else target/source.
		// For example 10 source and 4 target instances give 0.4, so every degree lies in (0, 1].
		// Elements with no instances are skipped, which leaves no entry for them and avoids
		// dividing by zero.
		Hashtable degrees = new Hashtable();
		for (int i = 0; i < elementsA.length; i++) {
			SchemaElement from = elementsA[i];
			int instancesFrom = -1;
			instancesFrom = from.numOfInstances();
			if (instancesFrom > 0) {
				for (int j = 0; j < elementsB.length; j++) {
					SchemaElement to = elementsB[j];
					int instancesTo = -1;
					instancesTo = to.numOfInstances();
					if (instancesTo > 0) {
						SchemaElementPair key = new SchemaElementPair(from, to);
						if (instancesFrom <= instancesTo) {
							degrees.put(key, new Double(1));
						} else {
							degrees.put(key, new Double((double) instancesTo
									/ (double) instancesFrom));
						}
					}
				}
			}
		}
		return degrees;
	}

	/**
	 * Get number of instance degrees between element B and element A
	 * 
	 * @param elementsA
	 *            ArrayList of SchemaElement array
	 * @param elementsB
	 *            ArrayList of SchemaElement array
	 * @return number of instance degree list
	 * @throws MatchException
	 */
	private static Hashtable getNumberInstancesDegrees(ArrayList elementsA,
			ArrayList elementsB) throws MatchException {
		// Same rule as the array version. Every list entry must be a SchemaElement, or the cast
		// throws ClassCastException.
		Hashtable degrees = new Hashtable();
		Iterator itA = elementsA.iterator();
		while (itA.hasNext()) {
			SchemaElement from = (SchemaElement) itA.next();
			int instancesFrom = -1;
			instancesFrom = from.numOfInstances();
			if (instancesFrom > 0) {
				Iterator itB = elementsB.iterator();
				while (itB.hasNext()) {
					SchemaElement to = (SchemaElement) itB.next();
					int instancesTo = -1;
					instancesTo = to.numOfInstances();
					if (instancesTo > 0) {
						SchemaElementPair key = new SchemaElementPair(from, to);
						if (instancesFrom <= instancesTo) {
							degrees.put(key, new Double(1));
						} else {
							degrees.put(key, new Double((double) instancesTo
									/ (double) instancesFrom));
						}
					}
				}
			}
		}
		return degrees;
	}
}
