/*
 * Pairs two schema elements with a semantic relationship that can be replaced after construction.
 * It also keeps two parallel tables that translate each relationship to its position in the module
 * name list.
 */
package uk.ac.ic.doc.automed.matching;

import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Incompatibility;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

public class SchemaElementPairRelationship extends SchemaElementPair { 
	private SemanticRelationship relationship=null;
	private SchemaElementPair pair=null;

	public SchemaElementPairRelationship(SchemaElement elementA, SchemaElement elementB, SemanticRelationship rel) {
		super(elementA, elementB);
		relationship=rel;
	}
	
	public SemanticRelationship getRelationship() {
		return relationship;
	}
	
	/**
	 * The relationship must be non-null here, because its name is appended after the pair text.
	 */
	public String toString() {
		return super.toString()+": "+relationship.getName();
	}
	
	public void setRelationship(SemanticRelationship sr) {
		relationship=sr;
	}
	
	/**
	 * Builds a new pair over the same two elements and shares the same relationship instance,
	 * instead of copying fields through super.clone.
	 */
	public Object clone() {
		return new SchemaElementPairRelationship(elementA,elementB,relationship);
	}
	
	/**
	 * indeces[i] is the position of rels[i] in AbstractModule.semanticMappingNames; for example,
	 * Equivalence at rels[0] sits at position 1 there, and Incompatibility at rels[5] sits at
	 * position 0.
	 */
	public static final int[] indeces={1,2,3,4,5,0};
	public static final SemanticRelationship[] rels={Equivalence.INSTANCE,Subset.INSTANCE,Superset.INSTANCE,Overlapness.INSTANCE,Disjointness.INSTANCE,Incompatibility.INSTANCE};
	
}
