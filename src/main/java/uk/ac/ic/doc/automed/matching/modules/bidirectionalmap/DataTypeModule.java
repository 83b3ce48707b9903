/*
 * Builds data-type evidence for schema matching in two ways. The list and array constructors turn
 * each element into a three-slot vector (text, numeric, other) through getVectors. They then score
 * those vectors in both directions with ClustererClassifier.getRelativeDegrees and hand both
 * tables to setBidirectionalDegrees. The pair constructor instead compares the stored data-type
 * patterns of each given pair and attaches a mass potential of 1000 units, split over propositions
 * of the inherited frame, before passing all pairs to setUSRs.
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
import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class DataTypeModule extends AbstractModule {
	Hashtable patterns = new Hashtable();
	
	/**
	 * Both directions are scored, A against B and then B against A, and passed in that order;
	 * elements without instances are absent from both vector lists.
	 */
	public DataTypeModule(ArrayList elementsA, ArrayList elementsB)
			throws MatchException {
		ArrayList patternsA = getVectors(elementsA);
		ArrayList patternsB = getVectors(elementsB);
		Hashtable forwardDegrees = ClustererClassifier.getRelativeDegrees(
				patternsA, patternsB);
		Hashtable backwardDegrees = ClustererClassifier.getRelativeDegrees(
				patternsB, patternsA);
		setBidirectionalDegrees(forwardDegrees, backwardDegrees);
	}

	public DataTypeModule(SchemaElement[] elementsA, SchemaElement[] elementsB)
			throws MatchException {
		ArrayList patternsA = getVectors(elementsA);
		ArrayList patternsB = getVectors(elementsB);
		Hashtable forwardDegrees = ClustererClassifier.getRelativeDegrees(
				patternsA, patternsB);
		Hashtable backwardDegrees = ClustererClassifier.getRelativeDegrees(
				patternsB, patternsA);
		setBidirectionalDegrees(forwardDegrees, backwardDegrees);
	}

	/**
	 * Each pair gets one mass potential whose weights sum to 1000. The branches are tested in
	 * order, so equal patterns win even when both are NUMCHAR, and a NUMCHAR first element takes
	 * precedence over a NUMCHAR second one.
	 */
	public DataTypeModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement firstElement = pairs[i].getFirstElement();
			SchemaElement secondElement = pairs[i].getSecondElement();
			Integer firstPattern = firstElement.getDtPattern();
			Integer secondPattern = secondElement.getDtPattern();
			Proposition p = new Proposition(frame);
			p.setAll();
			if (firstPattern.equals(secondPattern)) {
				// if they are the same vector, assign higher
				// probability in favour of 1 and lower in favour
				// of the rest
				Proposition p1 = new Proposition(frame);
				p1.set(1);
				Proposition p2 = new Proposition(frame);
				p2.set(1);
				p2.set(3);
				p2.set(2);
				p2.set(4);
				p2.set(5);
				MassPotential mp = new TreeMassPotential(frame);
				// Masses here are 100 on the whole frame, 600 on {1} and 300 on {1,2,3,4,5}, for a
				// total of 1000.
				mp.addEvidence(p, 100);
				mp.addEvidence(p1, 600);
				mp.addEvidence(p2, 300);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else if (firstPattern == SchemaElement.NUMCHAR) {
				// The residual 300 goes to the frame without members 1 and 2, and 700 goes to {3};
				// the next branch mirrors this with 2 and 3 swapped.
				p.unset(1);
				p.unset(2);
				Proposition p1 = new Proposition(frame);
				p1.set(3);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300);
				mp.addEvidence(p1, 700);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else if (secondPattern == SchemaElement.NUMCHAR) {
				p.unset(1);
				p.unset(3);
				Proposition p1 = new Proposition(frame);
				p1.set(2);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300);
				mp.addEvidence(p1, 700);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else if (firstPattern == SchemaElement.ELSE
					&& secondPattern == SchemaElement.CHAR) {
				// Unlike the NUMCHAR branches, p is left as the whole frame here, so the 300 units
				// stay uncommitted.
				Proposition p1 = new Proposition(frame);
				p1.set(2);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300);
				mp.addEvidence(p1, 700);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else if (firstPattern == SchemaElement.CHAR
					&& secondPattern == SchemaElement.ELSE) {
				Proposition p1 = new Proposition(frame);
				p1.set(3);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300);
				mp.addEvidence(p1, 700);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else {
				// In the fallback, 700 goes to {0} and 300 to the frame minus members 1 to 4.
				p.unset(1);
				p.unset(2);
				p.unset(3);
				p.unset(4);
				Proposition p1 = new Proposition(frame);
				p1.set(0);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300);
				mp.addEvidence(p1, 700);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		}
		setUSRs(ups);
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns a list that omits every element
	 * with no instances, so its size can be less than the input length.
	 */
	private ArrayList getVectors(SchemaElement[] elements)
			throws MatchException {
		if (elements == null)
			return null;
		ArrayList patterns = null;
		if (elements.length > 0)
			patterns = new ArrayList(elements.length);
		for (int j = 0; j < elements.length; j++) {
			boolean containsNumericals = false;
			boolean containsNonNumericals = false;
			SchemaElement elem = elements[j];
			if (elem.numOfInstances() <= 0)
				continue;
			String[] instances = elem.getInstances();
			int datatype = elem.getDataType();
			// Each instance is tried as a Double, and any parse failure marks a non-numeric value,
			// so one pass can set both flags. For example, instances "12" and "abc" give {1, 1, 0}
			// for datatype 1 or 2.
			for (int i = 0; i < instances.length; i++) {
				try {
					Double.valueOf(instances[i]);
					containsNumericals = true;
				} catch (NumberFormatException e) {
					containsNonNumericals = true;
				}
			}
			// pattern: {text instances, numeric instances, other}
			double[] pattern = { 0, 0, 0 };
			// Only data types 1 and 2 look at instance content; any other data type gives {0, 0,
			// 1} whatever its instances hold.
			if (datatype == 1
					|| datatype == 2) {
				if (instances.length != 0) {
					if (containsNonNumericals)
						pattern[0] = 1;
					if (containsNumericals)
						pattern[1] = 1;
				} else {
					// With an empty instance array the vector falls back on the declared type
					// alone: 2 sets the numeric slot and 1 sets the text slot.
					if (datatype == 2) {
						pattern[1] = 1;
					} else if (datatype == 1)
						pattern[0] = 1;
				}

			} else
				pattern[2] = 1;
			patterns
					.add(new ElementVectorRepresentation(elem,
							pattern));
		}

		return patterns;
	}

	/**
	 * Applies the same vector rules as the array version to a list; each item is cast to
	 * SchemaElement, so any other entry throws ClassCastException.
	 */
	private ArrayList getVectors(ArrayList elements) throws MatchException {
		if (elements == null)
			return null;
		ArrayList patterns = null;
		if (elements.size() > 0)
			patterns = new ArrayList(elements.size());
		Iterator it = elements.iterator();
		while (it.hasNext()) {
			boolean containsNumericals = false;
			boolean containsNonNumericals = false;
			SchemaElement elem = (SchemaElement) it.next();
			if (elem.numOfInstances() <= 0)
				continue;
			String[] instances = elem.getInstances();
			int datatype = elem.getDataType();
			for (int i = 0; i < instances.length; i++) {
				try {
					Double.valueOf(instances[i]);
					containsNumericals = true;
				} catch (NumberFormatException e) {
					containsNonNumericals = true;
				}
			}
			// pattern: {text instances, numeric instances, other}
			double[] pattern = { 0, 0, 0 };
			if (datatype == 1
					|| datatype == 2) {
				if (instances.length != 0) {
					if (containsNonNumericals)
						pattern[0] = 1;
					if (containsNumericals)
						pattern[1] = 1;
				} else {
					if (datatype == 2) {
						pattern[1] = 1;
					} else if (datatype == 1)
						pattern[0] = 1;
				}

			} else
				pattern[2] = 1;
			patterns
					.add(new ElementVectorRepresentation(elem,
							pattern));
		}

		return patterns;
	}
}
