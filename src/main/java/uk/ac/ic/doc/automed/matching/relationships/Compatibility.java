/*
 * Singleton Compatibility relationship; SQLIntegratorMerger merges pairs carrying it as
 * equivalents.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Compatibility extends SemanticRelationship {
  public static final Compatibility INSTANCE = new Compatibility();

  private Compatibility() {
    super("Compatibility");
  }
}
