/*
 * Singleton Incompatibility relationship; SQLIntegratorMerger passes pairs carrying it on to
 * SQLIntegrator.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Incompatibility extends SemanticRelationship {
  public static final Incompatibility INSTANCE = new Incompatibility();

  private Incompatibility() {
    super("Incompatibility");
  }
}
