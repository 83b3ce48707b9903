/*
 * Singleton Overlapness relationship, named for display and compared by identity against INSTANCE.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Overlapness extends SemanticRelationship {
  public static final Overlapness INSTANCE = new Overlapness();

  private Overlapness() {
    super("Overlapness");
  }
}
