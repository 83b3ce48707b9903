/*
 * Singleton Subset relationship, one of the two Subsumption kinds alongside Superset.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Subset extends Subsumption {
  public static final Subset INSTANCE = new Subset();

  private Subset() {
    super("Subset");
  }
}
