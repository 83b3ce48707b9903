/*
 * Singleton Superset relationship, the Subsumption kind paired with Subset.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Superset extends Subsumption {
  public static final Superset INSTANCE = new Superset();

  private Superset() {
    super("Superset");
  }
}
