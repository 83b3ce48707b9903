/*
 * Scores schema elements by how their names relate: equality, or one name appearing inside the
 * other as a case-sensitive substring. The list and array constructors build forward and backward
 * tables of degrees over every cross pair through getNameComparisonDegrees and pass them to
 * setBidirectionalDegrees. The pair constructor instead turns each given pair into a mass
 * potential of 1000 units for setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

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
	/**
	 * The forward and backward tables differ because containment is scored asymmetrically, so both
	 * are needed.
	 */
	public ElementNameModule(ArrayList elementsA, ArrayList elementsB) {
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		setBidirectionalDegrees(namesForward, namesBackward);
	}

	public ElementNameModule(SchemaElement[] elementsA, SchemaElement[] elementsB) {
		Hashtable namesForward = getNameComparisonDegrees(elementsA, elementsB);
		Hashtable namesBackward = getNameComparisonDegrees(elementsB, elementsA);
		setBidirectionalDegrees(namesForward, namesBackward);
	}

	/**
	 * Equality is tested first because equal names also contain each other. For example, "addr"
	 * against "address" puts 600 on {3} and 400 on the whole frame, while unrelated names put all
	 * 1000 on the whole frame.
	 */
	public ElementNameModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			SchemaElement firstElement = pairs[i].getFirstElement();
			SchemaElement secondElement = pairs[i].getSecondElement();
			String firstName = firstElement.getName();
			String secondName = secondElement.getName();
			MassPotential mp = new TreeMassPotential(frame);
			Proposition p1 = new Proposition(frame);
			p1.setAll();
			if (firstName.equals(secondName)) {
				Proposition p2 = new Proposition(frame);
				p2.set(1);
				mp.addEvidence(p2, 700);				
				mp.addEvidence(p1, 300);
			} else if (firstName.indexOf(secondName) >= 0) {
				Proposition p2 = new Proposition(frame);
				p2.set(2);
				mp.addEvidence(p2, 600);				
				mp.addEvidence(p1, 400);				
			} else if (secondName.indexOf(firstName) >= 0) {
				Proposition p2 = new Proposition(frame);
				p2.set(3);
				mp.addEvidence(p2, 600);				
				mp.addEvidence(p1, 400);				
			} else {
				mp.addEvidence(p1, 1000);
			}
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		setUSRs(ups);
	}

	/**
	 * Puts one entry per (from, to) pair, keyed by SchemaElementPair. For example, from "address"
	 * to "addr" gives 1 and the reverse gives 0.2; an empty target name is contained in every name
	 * and so scores 1.
	 */
	private static Hashtable getNameComparisonDegrees(SchemaElement[] elementsA,
			SchemaElement[] elementsB) {
		Hashtable degrees = new Hashtable();
		for (int i = 0; i < elementsA.length; i++) {
			SchemaElement from = elementsA[i];
			String fromName = from.getName();
			for (int j = 0; j < elementsB.length; j++) {
				SchemaElement to = elementsB[j];
				String toName = to.getName();
				SchemaElementPair key = new SchemaElementPair(from, to);
				// equal names or source containing target give 1, target
				// containing source gives 0.2, anything else 0
				if (fromName.equals(toName)) {
					degrees.put(key, new Double(1));
				} else if (fromName.indexOf(toName) >= 0) {
					degrees.put(key, new Double(1));
				} else if (toName.indexOf(fromName) >= 0) {
					degrees.put(key, new Double(0.2));
				} else {
					degrees.put(key, new Double(0));
				}
			}
		}
		return degrees;
	}

	/**
	 * This is the list version of the same scoring; the inner iterator is recreated for each
	 * source element so that every target is visited again.
	 */
	private static Hashtable getNameComparisonDegrees(ArrayList elementsA,
			ArrayList elementsB) {
		Hashtable degrees = new Hashtable();
		Iterator itA = elementsA.iterator();
		while (itA.hasNext()) {
			SchemaElement from = (SchemaElement) itA.next();
			String fromName = from.getName();
			Iterator itB = elementsB.iterator();
			while (itB.hasNext()) {
				SchemaElement to = (SchemaElement) itB.next();
				String toName = to.getName();
				SchemaElementPair key = new SchemaElementPair(from, to);
				// equal names or source containing target give 1, target
				// containing source gives 0.2, anything else 0
				if (fromName.equals(toName)) {
					degrees.put(key, new Double(1));
				} else if (fromName.indexOf(toName) >= 0) {
					degrees.put(key, new Double(1));
				} else if (toName.indexOf(fromName) >= 0) {
					degrees.put(key, new Double(0.2));
				} else {
					degrees.put(key, new Double(0));
				}
			}
		}
		return degrees;
	}
}
