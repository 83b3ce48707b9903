package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Phase 2 of the schema restructuring algorithm: grows one schema with an element of the other
 * schema, its attributes and its text.
 */
abstract class SRAPhase2 {

	/**
	 * Grows schema s so that it holds the element cte of the other schema, the element
	 * relationship to its parent, its attributes and its text relationships.
	 *
	 * @return the grown schema
	 */
	abstract Schema treatNodeGrowingPhase(Set insertedSynthConstructs, int schemaSID, Schema s, Map tableIa,
			Map tableIIa, Map tableIIb, Map syntheticStuff, Element cte, Map tableIIIb, Map tableIVb, Map tableIc,
			SchemaObject textSO, Map otherCards, boolean syntheticOn, boolean classSubClassSwitch)
			throws SchemaRestructuringException;
}
