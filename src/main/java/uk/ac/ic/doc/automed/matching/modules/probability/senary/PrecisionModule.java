/*
 * Builds, for each schema element pair, a belief mass potential over six relationship propositions
 * from the two elements' data-type patterns and their length or numeric ranges, then hands all of
 * them to setUSRs. When both length ranges exist, differing patterns and CHAR or NUMCHAR patterns
 * are scored by the length-range comparison, while matching NUM patterns are scored by the
 * numeric-range comparison instead. Each comparison index from 1 to 5 selects a fixed weight
 * table, and a pair missing a length range gets a near-uniform table. Every table shown sums to
 * 1000.
 */
package uk.ac.ic.doc.automed.matching.modules.probability.senary;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import uk.ac.ic.doc.automed.matching.Range;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/**
 * Precision Module
 * 
 */
public class PrecisionModule extends AbstractModule {

	/**
	 * Constructor of PrecisionModule
	 * 
	 * @param pairs
	 *            SchemaElementPair array
	 * @throws UninstantiatedException
	 */
	public PrecisionModule(SchemaElementPair[] pairs)
			throws UninstantiatedException {
		// Entry i always describes pairs[i], so results keep the input order.
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i=0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			Integer firstDtPattern = first.getDtPattern();
			Integer secondDtPattern = second.getDtPattern();
			Range firstLengthRange = first.getLengthRange();
			Range secondLengthRange = second.getLengthRange();
			Range firstNumRange = first.getNumRange();
			Range secondNumRange = second.getNumRange();

			// Each proposition marks one index of the frame: pInc 0, pEq 1, pSub 2, pSup 3, pOver
			// 4, pDis 5, the same mapping the other modules in this package use, so their
			// potentials refer to the same propositions.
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
			// both elements have length ranges:
			if (firstLengthRange != null && secondLengthRange != null) {
				// Computed before the pattern test because both the differing-pattern branch and
				// the CHAR/NUMCHAR branch read it.
				int lengthRelIndex = firstLengthRange
						.compare(secondLengthRange);
				// they do not have common pattern, as they are both
				// exclusively
				// controlled by the ranges
				if (!firstDtPattern.equals(secondDtPattern)) {
					// length mutex -> incompatible, disjoint or little
					// possibility
					// to exist sub/superset relationship
					if (lengthRelIndex == 5) {
						// Index 5 puts 800 of the 1000 on incompatible and disjoint (400 + 400)
						// and spreads 4 × 50 over the rest.
						mp.addEvidence(pInc, 400);
						mp.addEvidence(pDis, 400);
						mp.addEvidence(pEq, 50);
						mp.addEvidence(pSub, 50);
						mp.addEvidence(pSup, 50);
						mp.addEvidence(pOver, 50);
					}
					// around conclusive
					else if (lengthRelIndex == 4) {
						// Index 4 leans to overlap at 320, with 220 each for disjoint and
						// incompatible and 80 for each of the other three.
						mp.addEvidence(pOver, 320);
						mp.addEvidence(pDis, 220);
						mp.addEvidence(pInc, 220);
						mp.addEvidence(pSub, 80);
						mp.addEvidence(pSup, 80);
						mp.addEvidence(pEq, 80);
					}
					// subset
					else if (lengthRelIndex == 2) {
						// Index 2 and index 3 are mirror tables: 400 on subset or superset, 180
						// each on overlap, disjoint and incompatible, and 30 each on the remaining
						// two.
						mp.addEvidence(pSub, 400);
						mp.addEvidence(pOver, 180);
						mp.addEvidence(pDis, 180);
						mp.addEvidence(pInc, 180);
						mp.addEvidence(pEq, 30);
						mp.addEvidence(pSup, 30);
					}
					// superset
					else if (lengthRelIndex == 3) {
						mp.addEvidence(pSup, 400);
						mp.addEvidence(pOver, 180);
						mp.addEvidence(pDis, 180);
						mp.addEvidence(pInc, 180);
						mp.addEvidence(pEq, 30);
						mp.addEvidence(pSub, 30);
					}
					// equivalence
					else if (lengthRelIndex == 1) {
						// Index 1 gives equivalence only 250 against 150 for each other
						// proposition, so matching ranges alone support equivalence weakly.
						mp.addEvidence(pEq, 250);
						mp.addEvidence(pSub, 150);
						mp.addEvidence(pSup, 150);
						mp.addEvidence(pOver, 150);
						mp.addEvidence(pDis, 150);
						mp.addEvidence(pInc, 150);
					}
				}
				// they have the same pattern, then, apply different rules
				// based
				// on different patterns
				else {
					// consider only the inclusion of ranges(length and num)
					if (firstDtPattern == SchemaElement.NUM) {
						// For NUM patterns the numeric range comparison replaces the length
						// comparison, using the same five weight tables.
						int numRelIndex = firstNumRange.compare(secondNumRange);
						if (numRelIndex == 5) {
							mp.addEvidence(pInc, 400);
							mp.addEvidence(pDis, 400);
							mp.addEvidence(pEq, 50);
							mp.addEvidence(pSub, 50);
							mp.addEvidence(pSup, 50);
							mp.addEvidence(pOver, 50);
						} else if (numRelIndex == 4) {
							mp.addEvidence(pOver, 320);
							mp.addEvidence(pDis, 220);
							mp.addEvidence(pInc, 220);
							mp.addEvidence(pSub, 80);
							mp.addEvidence(pSup, 80);
							mp.addEvidence(pEq, 80);
						}
						// superset
						else if (numRelIndex == 3) {
							mp.addEvidence(pSup, 400);
							mp.addEvidence(pOver, 180);
							mp.addEvidence(pDis, 180);
							mp.addEvidence(pInc, 180);
							mp.addEvidence(pEq, 30);
							mp.addEvidence(pSub, 30);
						}
						// sub
						else if (numRelIndex == 2) {
							mp.addEvidence(pSub, 400);
							mp.addEvidence(pOver, 180);
							mp.addEvidence(pDis, 180);
							mp.addEvidence(pInc, 180);
							mp.addEvidence(pEq, 30);
							mp.addEvidence(pSup, 30);
						}
						// equivalence
						else if (numRelIndex == 1) {
							mp.addEvidence(pEq, 250);
							mp.addEvidence(pSub, 150);
							mp.addEvidence(pSup, 150);
							mp.addEvidence(pOver, 150);
							mp.addEvidence(pDis, 150);
							mp.addEvidence(pInc, 150);
						}
					}
					// patterns are mutex or there is a chance that ranges are
					// mutex or inclusive
					else if (firstDtPattern == SchemaElement.CHAR
							|| firstDtPattern == SchemaElement.NUMCHAR) {
						// CHAR and NUMCHAR reuse the length comparison with the same tables as the
						// differing-pattern branch. With a pattern outside these three, or an
						// index outside 1 to 5, no evidence is added and mp stays empty.
						if (lengthRelIndex == 5) {
							mp.addEvidence(pInc, 400);
							mp.addEvidence(pDis, 400);
							mp.addEvidence(pEq, 50);
							mp.addEvidence(pSub, 50);
							mp.addEvidence(pSup, 50);
							mp.addEvidence(pOver, 50);
						}
						// around conclusive
						else if (lengthRelIndex == 4) {
							mp.addEvidence(pOver, 320);
							mp.addEvidence(pDis, 220);
							mp.addEvidence(pInc, 220);
							mp.addEvidence(pSub, 80);
							mp.addEvidence(pSup, 80);
							mp.addEvidence(pEq, 80);
						}
						// subset
						else if (lengthRelIndex == 2) {
							mp.addEvidence(pSub, 400);
							mp.addEvidence(pOver, 180);
							mp.addEvidence(pDis, 180);
							mp.addEvidence(pInc, 180);
							mp.addEvidence(pEq, 30);
							mp.addEvidence(pSup, 30);
						}
						// superset
						else if (lengthRelIndex == 3) {
							mp.addEvidence(pSup, 400);
							mp.addEvidence(pOver, 180);
							mp.addEvidence(pDis, 180);
							mp.addEvidence(pInc, 180);
							mp.addEvidence(pEq, 30);
							mp.addEvidence(pSub, 30);
						}
						// equivalence
						else if (lengthRelIndex == 1) {
							mp.addEvidence(pEq, 250);
							mp.addEvidence(pSub, 150);
							mp.addEvidence(pSup, 150);
							mp.addEvidence(pOver, 150);
							mp.addEvidence(pDis, 150);
							mp.addEvidence(pInc, 150);
						}
					}
				}
				// Stored after every branch, so each pair with both length ranges gets an entry
				// even when mp received no evidence.
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
			// at least one of them doesn't have a length range, set as
			// incompatible
			else {
				// 175 + 5 × 165 = 1000, an almost uniform spread that leans slightly towards
				// incompatible.
				mp.addEvidence(pInc, 175);
				mp.addEvidence(pDis, 165);
				mp.addEvidence(pOver, 165);
				mp.addEvidence(pSub, 165);
				mp.addEvidence(pSup, 165);
				mp.addEvidence(pEq, 165);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}
		}
		// Passes the array, one entry per input pair, to AbstractModule.
		setUSRs(ups);
	}
}
