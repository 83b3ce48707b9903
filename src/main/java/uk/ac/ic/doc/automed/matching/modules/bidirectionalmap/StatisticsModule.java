/*
 * Builds belief evidence about how well pairs of schema elements match, using statistics of their
 * instance values. One constructor turns each given pair into a mass potential over the inherited
 * frame and stores them with setUSRs. The other two build vectors for each side's elements: a
 * three-value profile of the numbers in the instances, and a profile of character frequencies.
 * They compare A with B and B with A through ClustererClassifier.getRelativeDegrees and merge each
 * direction's two tables. Both directions then go to setBidirectionalDegrees.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.Averages;
import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class StatisticsModule extends AbstractModule {

	/**
	 * Used only as MAX_CHARS/2 in integer division, so 200 scales counts by 1/100, and 201 would
	 * give the same divisor.
	 */
	public static int MAX_CHARS = 200;
	/**
	 * Each character is one dimension of a non-numerical vector in this order, so vectors from
	 * both schemas line up position by position.
	 */
	public static final char[] features = {
		' ',  ',', ':', '@', '-', '(', ')'
		};

	/**
	 * Every pair gets one mass potential holding 1000 units of evidence in total, and the result
	 * array matches the input pairs index for index.
	 */
	public StatisticsModule(SchemaElementPair[] pairs) throws UninstantiatedException {
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i=0; i<pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();

			Integer firstDtPattern = first.getDtPattern();
			Integer secondDtPattern = second.getDtPattern();

			Averages firstAverages = first.getAverages();
			Averages secondAverages = second.getAverages();
			Proposition p = new Proposition(frame);
			p.setAll();
			MassPotential mp = new TreeMassPotential(frame);
			// Without averages on both sides nothing is concluded, and all 1000 units go to the
			// whole frame.
			if (firstAverages == null || secondAverages == null) {
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			} else if (firstDtPattern.equals(secondDtPattern)) {
				// With the same pattern and equal averages, 300 of the 1000 units support the
				// proposition holding only element 1, and 700 stay on the whole frame.
				if (firstAverages.equals(secondAverages)) {
					Proposition p1 = new Proposition(frame);
					p1.set(1);
					MassPotential mp1 = new TreeMassPotential(frame);
					mp1.addEvidence(p, 700);
					mp1.addEvidence(p1, 300);
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp1);
				} else {
					if (!firstAverages.equals(secondAverages)) {
						// Equal patterns with different averages put all 1000 units on the frame
						// minus element 1, which is evidence against element 1.
						p.unset(1);
					}
					mp.addEvidence(p, 1000);
					ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				}
			} else {
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}


		}
		this.setUSRs(ups);
	}

	/**
	 * Returns null for a null or empty array, because the list is made only when there is at least
	 * one element. Elements without instances, and those of data type 2, get no vector.
	 */
	private ArrayList getNonNumericalVectors(SchemaElement[] elements) throws UninstantiatedException, MatchException {
		if (elements==null) return null;
		ArrayList patterns = null;
		if (elements.length > 0) {
			patterns = new ArrayList();
		}

		for (int j=0; j<elements.length; j++) {
			SchemaElement elem = elements[j];
			if (elem.numOfInstances() > 0) {
				String[] instances = elem.getInstances();
				int datatype = elem.getDataType();
				// data type 2 is skipped here
				if (datatype == 2) continue;


				double[] pattern = new double[features.length];

				for (int i=0; i<features.length; i++) {
					// The average count of this character per instance is divided by 100, so a
					// character that appears 5 times on average gives 0.05.
					pattern[i] = Util.getAverageAppearances(instances, features[i])/(MAX_CHARS/2);
				}
				patterns.add(new ElementVectorRepresentation(elem,pattern));
			}
		}
		return patterns;
	}

	/**
	 * Follows the same null and empty rules as the non-numerical version. An element whose
	 * instances yield no numbers is skipped, so one element can have a vector in both lists.
	 */
	private ArrayList getNumericalVectors(SchemaElement[] elements) throws UninstantiatedException, MatchException {
		if (elements==null) return null;

		ArrayList patterns = null;
		if (elements.length > 0) {
			patterns = new ArrayList();
		}

		for (int i=0; i<elements.length; i++) {
			SchemaElement elem = elements[i];
			if (elem.numOfInstances() > 0) {
				String[] instances = elem.getInstances();
				elem.getDataType();


				double[] numericals = Util.getNumbers(instances);
				if (numericals.length == 0) continue;

				double avg = Util.getAverage(numericals);
				double medium = Util.getMedium(numericals);
				double deviation = Util.getStandardDeviation(numericals, avg);
				double max = Util.getMaximum(numericals);
				double min = Util.getMinimum(numericals);


				// Every entry is scaled by the range: for 2, 4 and 9 the range is 7, and the
				// average of 5 gives pattern[0] = (5-2)/7 = 3/7.
				double[] pattern = new double[3];

				// Equal max and min would make the range zero, so a constant set of values gets
				// 0.5 in every position instead of a division by zero.
				if (max==min) {
					pattern[0] = 0.5;
					pattern[1] = 0.5;
					pattern[2] = 0.5;
					}
				else {
					pattern[0] = (avg - min)/(max - min);
					pattern[1] = (medium - min)/(max - min);
					pattern[2] = deviation/(max - min);
				}
				patterns.add(new ElementVectorRepresentation(elem,pattern));
			}
		}
		return patterns;
	}

	/**
	 * Each kind of vector is compared only with its own kind, since their lengths are 3 and 7.
	 * Degrees are computed once with A first and once with B first, and each direction's two
	 * tables are merged before both are passed on.
	 */
	public StatisticsModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException, MatchException {

		ArrayList numpatternsA = getNumericalVectors(elementsA);
		ArrayList numpatternsB = getNumericalVectors(elementsB);
		ArrayList nonnumpatternsA = getNonNumericalVectors(elementsA);
		ArrayList nonnumpatternsB = getNonNumericalVectors(elementsB);

		Hashtable numpairsForward = ClustererClassifier.getRelativeDegrees(numpatternsA, numpatternsB);
		Hashtable nonnumpairsForward = ClustererClassifier.getRelativeDegrees(nonnumpatternsA, nonnumpatternsB);
		Hashtable forwardDegrees = SimilarSchemaElementPair.merge(numpairsForward,nonnumpairsForward);

		Hashtable numpairsBackward = ClustererClassifier.getRelativeDegrees(numpatternsB, numpatternsA);
		Hashtable nonnumpairsBackward = ClustererClassifier.getRelativeDegrees(nonnumpatternsB, nonnumpatternsA);
		Hashtable backwardDegrees = SimilarSchemaElementPair.merge(numpairsBackward,nonnumpairsBackward);

		setBidirectionalDegrees(forwardDegrees, backwardDegrees);
	}

	/**
	 * List counterpart of the array version with the same rules; every entry must be a
	 * SchemaElement or the cast fails.
	 */
	private ArrayList getNonNumericalVectors(ArrayList elements) throws UninstantiatedException, MatchException {
		if (elements==null) return null;
		ArrayList patterns = null;
		if (elements.size() > 0) {
			patterns = new ArrayList();
		}

		Iterator it = elements.iterator();
		while (it.hasNext()) {
			SchemaElement elem = (SchemaElement)it.next();
			if (elem.numOfInstances() <= 0) continue;
			String[] instances = elem.getInstances();
			int datatype = elem.getDataType();
			// data type 2 is skipped here
			if (datatype == 2) continue;

			double[] pattern = new double[features.length];

			for (int i=0; i<features.length; i++) {
				pattern[i] = Util.getAverageAppearances(instances, features[i])/(MAX_CHARS/2);
			}
			patterns.add(new ElementVectorRepresentation(elem,pattern));
		}
		return patterns;
	}

	/**
	 * List counterpart of the array version, with the same rules and the same cast requirement.
	 */
	private ArrayList getNumericalVectors(ArrayList elements) throws UninstantiatedException, MatchException {
		if (elements==null) return null;

		ArrayList patterns = null;
		if (elements.size() > 0) {
			patterns = new ArrayList();
		}

		Iterator it = elements.iterator();
		while (it.hasNext()) {
			SchemaElement elem = (SchemaElement)it.next();
			if (elem.numOfInstances() <= 0) continue;
			String[] instances = elem.getInstances();
			elem.getDataType();

			double[] numericals = Util.getNumbers(instances);
			if (numericals.length == 0) continue;

			double avg = Util.getAverage(numericals);
			double medium = Util.getMedium(numericals);
			double deviation = Util.getStandardDeviation(numericals, avg);
			double max = Util.getMaximum(numericals);
			double min = Util.getMinimum(numericals);

			double[] pattern = new double[3];

			if (max==min) {
				pattern[0] = 0.5;
				pattern[1] = 0.5;
				pattern[2] = 0.5;
				}
			else {
				pattern[0] = (avg - min)/(max - min);
				pattern[1] = (medium - min)/(max - min);
				pattern[2] = deviation/(max - min);
			}
			patterns.add(new ElementVectorRepresentation(elem,pattern));
		}
		return patterns;
	}

	/**
	 * Runs the same pipeline as the list constructor, for arrays; a null side gives null vector
	 * lists to getRelativeDegrees.
	 */
	public StatisticsModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException, MatchException {

		ArrayList numpatternsA = getNumericalVectors(elementsA);
		ArrayList numpatternsB = getNumericalVectors(elementsB);
		ArrayList nonnumpatternsA = getNonNumericalVectors(elementsA);
		ArrayList nonnumpatternsB = getNonNumericalVectors(elementsB);

		Hashtable numpairsForward = ClustererClassifier.getRelativeDegrees(numpatternsA, numpatternsB);
		Hashtable nonnumpairsForward = ClustererClassifier.getRelativeDegrees(nonnumpatternsA, nonnumpatternsB);
		Hashtable forwardDegrees = SimilarSchemaElementPair.merge(numpairsForward,nonnumpairsForward);

		Hashtable numpairsBackward = ClustererClassifier.getRelativeDegrees(numpatternsB, numpatternsA);
		Hashtable nonnumpairsBackward = ClustererClassifier.getRelativeDegrees(nonnumpatternsB, nonnumpatternsA);
		Hashtable backwardDegrees = SimilarSchemaElementPair.merge(numpairsBackward,nonnumpairsBackward);

		setBidirectionalDegrees(forwardDegrees, backwardDegrees);
	}

}
