/*
 * Ranks the mappings of five uncertain element pairs and checks which of the top mappings keep the
 * cardinalities of two relationships. Each pair's mass potential puts its masses on single
 * relationship indexes of AbstractModule.frame, ToolKit orders them and returns the three most
 * likely mappings, and EntityRelationshipConsistencyTable judges each mapping. A second test calls
 * the CC__Gt_0Gt and CCGtGt_0GtNotA11 checkers directly.
 */
package it.zenvetec.cs.USI.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.zenvetec.cs.USI.checker.CCGtGt_0GtNotA11;
import it.zenvetec.cs.USI.checker.CC__Gt_0Gt;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import org.junit.Test;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

/** The README example: ranking the mappings of five element pairs and checking them by cardinality. */
public class ToolKitTest {

	/** A pair whose masses each go to one relationship. */
	private static UncertainSchemaElementPair usr(int[] rels, double[] masses) {
		// Each mass is given as evidence for a proposition holding one relationship index, so the
		// masses of a pair, such as 600, 300 and 100, stay on separate indexes.
		TreeMassPotential mp = new TreeMassPotential(AbstractModule.frame);
		for (int i = 0; i < rels.length; i++) {
			Proposition p = new Proposition(AbstractModule.frame);
			p.set(rels[i]);
			mp.addEvidence(p, masses[i]);
		}
		// No schema elements are given; the tests read only mappings and likelihoods.
		return new UncertainSchemaElementPair(null, null, mp);
	}

	@Test
	public void ranksMappingsAndChecksCardinalities() {
		// pairs: works_in-member_of, employee-staff, employee-unit, dept-staff, dept-unit
		UncertainSchemaElementPair[] usrs = {
				usr(new int[] { 1, 2, 0 }, new double[] { 600, 300, 100 }), usr(new int[] { 1 }, new double[] { 1000 }),
				usr(new int[] { 5, 0 }, new double[] { 900, 100 }), usr(new int[] { 5, 0 }, new double[] { 950, 50 }),
				usr(new int[] { 1 }, new double[] { 1000 }) };
		ToolKit toolkit = new ToolKit(AbstractModule.frame);
		MappingValuePair[][] rows = toolkit.orderPlausibilities(usrs);
		ObjectIndexes[] rel1 = { new ObjectIndexes(0, 0, 1, 1, 1, 0, 50) };
		ObjectIndexes[] rel2 = { new ObjectIndexes(0, 0, 1, 1, 2, 1, 80) };
		SchemaElement[] entities = new SchemaElement[2];
		TopKNode[] top = toolkit.getTopKProbability(3, rows, rel1, rel2, entities, entities, false, false, null, null);
		EntityRelationshipConsistencyTable checker = new EntityRelationshipConsistencyTable();

		// The best mapping takes each pair's largest mass: 1, 1, 5, 5 and 1.
		assertEquals(3, top.length);
		assertArrayEquals(new int[] { 1, 1, 5, 5, 1 }, top[0].toMappingArray());
		assertEquals(1.0, top[0].getLikelihood(), 1e-9);
		// The most likely mapping fails the cardinality check while the next two pass, so ranking
		// alone does not give a consistent mapping.
		assertFalse(checker.isConsistent(top[0].toMappingArray(), rel1, rel2, entities, entities));
		// The second mapping changes only the first pair, from its mass of 600 to 300, and its
		// likelihood is half the first's.
		assertArrayEquals(new int[] { 2, 1, 5, 5, 1 }, top[1].toMappingArray());
		assertEquals(0.5, top[1].getLikelihood(), 1e-9);
		assertTrue(checker.isConsistent(top[1].toMappingArray(), rel1, rel2, entities, entities));
		assertArrayEquals(new int[] { 0, 1, 5, 5, 1 }, top[2].toMappingArray());
		assertTrue(checker.isConsistent(top[2].toMappingArray(), rel1, rel2, entities, entities));
	}

	@Test
	public void cardinalityCheckersTestTheSecondLowerBoundAndUpperBoundsDownwards() {
		// Each pair of asserts differs only by swapping two arguments: 5 and 2 in third and fourth
		// place, then 5 and 0 in fifth and sixth.
		assertTrue(new CC__Gt_0Gt().check(0, 0, 5, 2, 0, 0, 3, 2));
		assertFalse(new CC__Gt_0Gt().check(0, 0, 2, 5, 0, 0, 3, 2));
		assertTrue(new CCGtGt_0GtNotA11().check(2, 1, 3, 2, 5, 0, 3, 2));
		assertFalse(new CCGtGt_0GtNotA11().check(2, 1, 3, 2, 0, 5, 3, 2));
	}
}
