package uk.ac.ic.doc.automed.matching.relationships;

/**
 * One element's extent contains the other's: Subset or Superset.
 */
public abstract class Subsumption extends SemanticRelationship {
  /**
   * Abstract, so a test with instanceof Subsumption covers both Subset and Superset.
   */
  protected Subsumption(String name) {
    super(name);
  }
}
