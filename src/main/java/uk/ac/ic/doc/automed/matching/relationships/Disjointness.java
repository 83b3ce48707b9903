/*
 * Singleton Disjointness relationship; SQLRelationshipExtractor drops column edges conflicting
 * with disjoint tables.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Disjointness extends SemanticRelationship {
  public static final Disjointness INSTANCE = new Disjointness();

  private Disjointness() {
    super("Disjointness");
  }
}
