/*
 * Equivalence relationship as one shared INSTANCE; the private constructor blocks any other
 * instance.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Equivalence extends SemanticRelationship {
  public static final Equivalence INSTANCE = new Equivalence();

  private Equivalence() {
    super("Equivalence");
  }
}
