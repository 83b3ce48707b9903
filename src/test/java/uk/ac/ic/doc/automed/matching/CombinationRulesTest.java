/*
 * Builds two transient schemas, each with two table elements and an x column under each table, and
 * feeds hand-made degree tables into the matching rule classes. module packs given forward and
 * backward degrees into an AbstractModule. The tests check how Filter averages degrees and keeps
 * pairs above a threshold, how Aggregator combines regular and auxiliary modules, and how
 * BidirectionalMap and DegreeCombinator turn degrees into relationships. A last test checks what
 * SQLRelationshipExtractor keeps for columns of disjoint tables.
 */
package uk.ac.ic.doc.automed.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;

/** The rules that turn module degrees into relationships: Filter, Aggregator, BidirectionalMap, DegreeCombinator. */
public class CombinationRulesTest {
	/**
	 * Set once in elements and shared by all tests: tables a1 and a2 in schema A, b1 and b2 in B,
	 * and the x column of each.
	 */
	private static SchemaElement a1, a2, b1, b2, a1x, b1x, a2x, b2x;

	@BeforeClass
	public static void elements() throws Exception {
		Construct table = new Construct(null, -1801, "table", Construct.NODAL, true);
		Schema a = Schema.createTransientSchema(-1801, "rulesA", Schema.TRANSIENT);
		Schema b = Schema.createTransientSchema(-1802, "rulesB", Schema.TRANSIENT);
		a1 = element(a, table, "a1");
		a2 = element(a, table, "a2");
		b1 = element(b, table, "b1");
		b2 = element(b, table, "b2");
		// A column object is built from its table's schema object and the name "x", so each column
		// is tied to one table.
		Construct column = new Construct(null, -1802, "column", Construct.LINK_NODAL, false);
		a1x = SchemaElement.getElement(a.createTransientSchemaObject(column, null, new Object[] { a1.getSchemaObject(), "x" }), false);
		a2x = SchemaElement.getElement(a.createTransientSchemaObject(column, null, new Object[] { a2.getSchemaObject(), "x" }), false);
		b1x = SchemaElement.getElement(b.createTransientSchemaObject(column, null, new Object[] { b1.getSchemaObject(), "x" }), false);
		b2x = SchemaElement.getElement(b.createTransientSchemaObject(column, null, new Object[] { b2.getSchemaObject(), "x" }), false);
	}

	private static SchemaElement element(Schema s, Construct c, String name) throws Exception {
		return new SchemaElement(s.createTransientSchemaObject(c, null, new Object[] { name }), false, new String[0]);
	}

	/** A module with given degrees: pair, forward degree, backward degree, ... */
	private static AbstractModule module(Object... entries) {
		// Entries come in threes; the forward degree is keyed by the pair (x, y) and the backward
		// degree by the reversed pair (y, x).
		Hashtable forward = new Hashtable(), backward = new Hashtable();
		for (int i = 0; i < entries.length; i += 3) {
			SchemaElementPair p = (SchemaElementPair) entries[i];
			forward.put(p, entries[i + 1]);
			backward.put(new SchemaElementPair(p.getSecondElement(), p.getFirstElement()), entries[i + 2]);
		}
		AbstractModule m = new AbstractModule() {
		};
		m.setBidirectionalDegrees(forward, backward);
		return m;
	}

	private static SchemaElementPair p(SchemaElement x, SchemaElement y) {
		return new SchemaElementPair(x, y);
	}

	private static SimilarSchemaElementPair similar(SchemaElement x, SchemaElement y, double f, double b) {
		return new SimilarSchemaElementPair(x, y, new BidirectionalDegree(f, b));
	}

	@Test
	public void filterAveragesTheDegreesAModuleHas() throws Exception {
		Filter filter = new Filter(new SchemaElement[] { a1, a2 }, new SchemaElement[] { b1, b2 });
		filter.addModule(module(p(a1, b1), 0.9, 0.8, p(a1, b2), 0.3, 0.2, p(a2, b1), 0.1, 0.1, p(a2, b2), 0.6, 0.5));
		filter.addModule(module(p(a1, b1), Double.NaN, Double.NaN, p(a1, b2), 0.5, 0.4, p(a2, b1), 0.1, 0.0,
				p(a2, b2), 0.8, 0.7));
		// Averaging over the modules that have a number: a1-b1 keeps 0.9/0.8 because the second
		// module has NaN, a1-b2 gives 0.4/0.3, a2-b1 0.1/0.05 and a2-b2 0.7/0.6. With 1.1 only
		// a1-b1 (sum 1.7) and a2-b2 (sum 1.3) remain.
		SimilarSchemaElementPair[] kept = filter.getCompatibles(1.1);
		assertEquals(2, kept.length);
		assertEquals(p(a1, b1), kept[0]);
		assertEquals(0.9, kept[0].getDegree().getForwardDegree(), 1e-9);
		assertEquals(0.8, kept[0].getDegree().getBackwardDegree(), 1e-9);
		assertEquals(p(a2, b2), kept[1]);
		assertEquals(1.3, kept[1].getDegree().getForwardDegree() + kept[1].getDegree().getBackwardDegree(), 1e-9);
		SimilarSchemaElementPair[] all = filter.getAllPairs();
		assertEquals(4, all.length);
		assertTrue(all[0].getDegree().isNaN());
	}

	@Test
	public void aggregatorMultipliesThenAuxiliaryModulesPullTowardsOne() throws Exception {
		Aggregator aggregator = new Aggregator(new SchemaElementPair[] { p(a1, b1) });
		aggregator.addNonAuxiliaryModule(module(p(a1, b1), 0.8, 0.5));
		aggregator.addNonAuxiliaryModule(module(p(a1, b1), 0.5, 1.0));
		aggregator.addAuxiliaryModule(module(p(a1, b1), 0.5, 0.0));
		// The product of the two regular modules is 0.8 × 0.5 = 0.4 forward and 0.5 × 1.0 = 0.5
		// backward; the auxiliary module's 0.5 lifts forward to 0.55, and its 0.0 leaves backward
		// at 0.5.
		BidirectionalDegree d = aggregator.getPairs()[0].getDegree();
		assertEquals(0.55, d.getForwardDegree(), 1e-9);
		assertEquals(0.5, d.getBackwardDegree(), 1e-9);
	}

	@Test
	public void degreeCombinatorLetsClarificationModulesRuleOut() throws Exception {
		BidirectionalMap map = new BidirectionalMap(0.85, 0.3, 0.15);
		// With these three arguments, (0.2, 0.9) maps to Superset and (0.4, 0.3) to Overlapness.
		assertSame(Superset.INSTANCE, map.getRelationship(new BidirectionalDegree(0.2, 0.9)));
		assertSame(Overlapness.INSTANCE, map.getRelationship(new BidirectionalDegree(0.4, 0.3)));
		DegreeCombinator combinator = new DegreeCombinator(new SimilarSchemaElementPair[] { similar(a1, b1, 0.9, 0.9),
				similar(a1, b2, 0.9, 0.9), similar(a2, b1, 0.9, 0.9), similar(a2, b2, 0.1, 0.1) });
		// a1-b1: fewer instances on the left leaves a subset; a1-b2: no shared values leaves disjointness;
		// a2-b1: shared values but disjoint ranges conflict, so the pair goes; a2-b2: a low degree is overlap.
		combinator.setNumberInstancesModule(module(p(a1, b1), 0.9, 0.5));
		combinator.setExistenceModule(module(p(a1, b2), 0.1, 0.1, p(a2, b1), 0.9, 0.9));
		combinator.setPrecisionModule(module(p(a1, b2), 0.1, 0.1, p(a2, b1), 0.0, 0.0));
		SchemaElementPairRelationship[] rels = combinator.getRelationships(map);
		// Of the four pairs only the conflicting a2-b1 is dropped; the other three keep their
		// input order, so rels[1] is a1-b2.
		assertEquals(3, rels.length);
		assertEquals(p(a1, b1), rels[0]);
		assertSame(Subset.INSTANCE, rels[0].getRelationship());
		assertSame(Disjointness.INSTANCE, rels[1].getRelationship());
		assertEquals(p(a2, b2), rels[2]);
		assertSame(Overlapness.INSTANCE, rels[2].getRelationship());
		// (0.9, 0.9) alone maps to Equivalence, so a1-b1's Subset above comes from the
		// number-of-instances module and not from its degree.
		assertSame(Equivalence.INSTANCE, map.getRelationship(new BidirectionalDegree(0.9, 0.9)));
	}

	@Test
	public void extractorDropsColumnEdgesOfDisjointTables() throws Exception {
		SQLRelationshipExtractor extractor = new SQLRelationshipExtractor();
		extractor.setAtomicPairRelationships(new SchemaElementPairRelationship[] {
				new SchemaElementPairRelationship(a1x, b1x, Subset.INSTANCE),
				new SchemaElementPairRelationship(a2x, b2x, Equivalence.INSTANCE) });
		extractor.setNonAtomicPairRelationships(new SchemaElementPairRelationship[] {
				new SchemaElementPairRelationship(SchemaElement.getElement(a1.getSchemaObject(), false),
						SchemaElement.getElement(b1.getSchemaObject(), false), Overlapness.INSTANCE),
				new SchemaElementPairRelationship(SchemaElement.getElement(a2.getSchemaObject(), false),
						SchemaElement.getElement(b2.getSchemaObject(), false), Disjointness.INSTANCE),
				new SchemaElementPairRelationship(a1x, b1x, Overlapness.INSTANCE),
				new SchemaElementPairRelationship(a2x, b2x, Overlapness.INSTANCE) });
		SchemaElementPairRelationship[] rels = extractor.getRelationships();
		// the tables, then a1.x-b1.x by its edge; the edge of a2.x-b2.x conflicts with disjoint
		// tables and goes, taking the values' relationship with it
		assertEquals(3, rels.length);
		// rels[1] is the a2-b2 table pair, which keeps its Disjointness.
		assertSame(Disjointness.INSTANCE, rels[1].getRelationship());
		// The a1.x-b1.x pair comes out with its edge's Overlapness, although its values were given
		// Subset.
		assertEquals(p(a1x, b1x), rels[2]);
		assertSame(Overlapness.INSTANCE, rels[2].getRelationship());
	}
}
