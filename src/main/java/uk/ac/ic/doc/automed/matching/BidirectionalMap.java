/*
 * Turns a bidirectional degree into one semantic relationship by comparing each direction with an
 * equivalence threshold and an overlap threshold.
 */
package uk.ac.ic.doc.automed.matching;

import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

public class BidirectionalMap{
  private double eq;
  private double over;
  private double dis;
  
  
  public BidirectionalMap(double eqThreshold, double overThreshold, double disThreshold){
    eq = eqThreshold;
    over = overThreshold;
    dis = disThreshold;
  }

  /**
   * Checks run from strongest to weakest: with eq 0.8 and over 0.3, (0.9,0.9) is Equivalence,
   * (0.9,0.5) Subset, (0.5,0.9) Superset, (0.5,0.4) Overlapness and (0.5,0.2) Disjointness.
   */
  public SemanticRelationship getRelationship(BidirectionalDegree degree){
    double forward = degree.getForwardDegree();
    double backward = degree.getBackwardDegree();
    
    if((forward>=eq) && (backward>=eq))
      return Equivalence.INSTANCE;
    else if ((forward>=eq) && (backward<eq))
      return Subset.INSTANCE;
    else if ((backward>=eq) && (forward<eq))
      return Superset.INSTANCE;
    else if ((forward>=over) && (backward>=over))
      return Overlapness.INSTANCE;
    else
      return Disjointness.INSTANCE;
  }
}
