package uk.ac.ic.doc.automed.matching;

import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Turns the relationships found between the elements of two schemas into the list offered for
 * integration. Atomic relationships compare elements on their own values; non-atomic ones compare
 * them with the values they are attached to.
 */
public abstract class RelationshipExtractor {
  /**
   * The fields start as empty arrays, so subclasses can loop over them before any setter runs. The
   * setters keep the given arrays, null included, without copying them.
   */
  protected Schema[] schemas = new Schema[0];
  protected SchemaElementPairRelationship[] atomic = new SchemaElementPairRelationship[0];
  protected SchemaElementPairRelationship[] nonAtomic = new SchemaElementPairRelationship[0];

  public void setSchemas(Schema[] schemas) {
    this.schemas = schemas;
  }

  public void setAtomicPairRelationships(SchemaElementPairRelationship[] rels) {
    atomic = rels;
  }

  public void setNonAtomicPairRelationships(SchemaElementPairRelationship[] rels) {
    nonAtomic = rels;
  }

  public abstract SchemaElementPairRelationship[] getRelationships() throws MatchException;
}
