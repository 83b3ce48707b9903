package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.matching.relationships.Compatibility;

/**
 * The integration of binary matching, where a pair is only Compatible or Incompatible: compatible
 * pairs are merged as equivalent ones, the other relationships as in SQLIntegrator.
 */
public class SQLIntegratorMerger extends SQLIntegrator {

  /**
   * Compatible pairs go to equivalents here and never reach SQLIntegrator; the identity test holds
   * because each relationship kind is a singleton.
   */
  public void setRelationships(SchemaElementPairRelationship[] rels) {
    ArrayList others = new ArrayList();
    for (int i = 0; i < rels.length; i++) {
      if (rels[i].getRelationship() == Compatibility.INSTANCE)
        equivalents.add(rels[i]);
      else
        others.add(rels[i]);
    }
    // Every other pair is handled as SQLIntegrator handles it; the array is empty when every pair
    // is compatible.
    super.setRelationships((SchemaElementPairRelationship[]) others.toArray(new SchemaElementPairRelationship[0]));
  }
}
