/*
 * Refines already-scored schema element pairs into one semantic relationship each. Every pair
 * starts with all five candidate relationships allowed. The optional number-of-instances,
 * existence and precision modules give their own degrees, the given BidirectionalMap maps each
 * degree to a relationship, and that relationship strikes out candidates through setFalseRel. The
 * first remaining candidate is emitted when the pair's own mapped relationship is equivalence,
 * subsumption or overlap, and Overlapness otherwise. A pair whose evidence would strike out every
 * candidate raises RelationshipConflictException internally and is dropped.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Subsumption;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

public class DegreeCombinator {
  SimilarSchemaElementPair [] pairs = null;
  /**
   * The three clarification modules are each optional, but getRelationships needs at least one of
   * them set.
   */
  AbstractModule numberofinstances = null;
  AbstractModule precision = null;
  AbstractModule existence = null;
  
  public DegreeCombinator(SimilarSchemaElementPair[] pairs) throws UninstantiatedException{
    if((pairs == null) || (pairs.length == 0))
      this.pairs = new SimilarSchemaElementPair[0];
    else
      this.pairs = pairs;
  }

  public void setNumberInstancesModule(AbstractModule module){
    this.numberofinstances = module;
  }
  
  public void setExistenceModule(AbstractModule module){
    this.existence = module;
  }
  
  public void setPrecisionModule(AbstractModule module){
    this.precision = module;
  }
  
  /**
   * Returns at most one relationship for each pair, in pair order; pairs whose clarification
   * results contradict each other are left out, so the array can be shorter than the input.
   */
  public SchemaElementPairRelationship [] getRelationships(BidirectionalMap map )throws UninstantiatedException, RelationshipConflictException{
    if((this.numberofinstances == null) && (this.existence == null) && (this.precision == null))
      throw new UninstantiatedException("clarification modules have not been instantiated");
    
    
    ArrayList rels = new ArrayList();
    // A fresh set of five flags is built for each pair, so rejections never carry over between
    // pairs.
    for(int i=0; i<this.pairs.length; i++){
      SimilarSchemaElementPair numberofinstancesPair = null;
      SimilarSchemaElementPair existencePair = null;
      SimilarSchemaElementPair precisionPair = null;
      
      // An absent module leaves its result null, and a null result below skips that module's
      // rejection step.
      if(this.numberofinstances != null)
        numberofinstancesPair = this.numberofinstances.getBidirectionalSimilarity(this.pairs[i]);
      if(this.existence != null)
        existencePair = this.existence.getBidirectionalSimilarity(this.pairs[i]);
      if(this.precision != null)
        precisionPair = this.precision.getBidirectionalSimilarity(this.pairs[i]);
      
      // The pair's own degree only decides whether the clarified choice is used (Equivalence, a
      // Subsumption or Overlapness) or Overlapness is forced; it never picks among the flags.
      BidirectionalDegree mapping = this.pairs[i].getDegree();
      SemanticRelationship rel = map.getRelationship(mapping);
      
      SemanticRelationship numberofinstancesRel = null;
      SemanticRelationship precisionRel = null;
      SemanticRelationship existenceRel = null;
      
      if(numberofinstancesPair != null)
        numberofinstancesRel = map.getRelationship(numberofinstancesPair.getDegree());
      if(existencePair != null)
        existenceRel = map.getRelationship(existencePair.getDegree());
      if(precisionPair != null)
        precisionRel = map.getRelationship(precisionPair.getDegree());
      
      // flags for Equivalence, Superset, Subset, Overlapness, Disjointness
      boolean [] relationships = {true,true,true,true,true};
      System.out.println( "PAIR: " + this.pairs[i]);
      
      // Rejections run in the order number of instances, existence, precision, and they build up
      // on the same flags, so a later module can conflict with what earlier ones left. For
      // example, existence other than Disjointness clears Disjointness; precision Disjointness
      // then clears Equivalence, Superset and Subset, and fails on Overlapness, the last flag
      // standing.
      try{
        if(numberofinstancesRel != null){
          System.out.println( "numofinstances " + numberofinstancesRel);
          this.rejectRelationshipsBasedOnNumOfInstances(this.pairs[i], numberofinstancesRel, relationships);
        }
        if(existenceRel != null){
          System.out.println( "existence " + existenceRel);
          this.rejectRelationshipsBasedOnExistence(this.pairs[i], existenceRel, relationships);
        }
        if(precisionRel != null){
          System.out.println( "precision " + precisionRel);
          this.rejectRelationshipsBasedOnPrecision(this.pairs[i], precisionRel, relationships);
        }
      }catch(RelationshipConflictException rce){
        // A conflicting pair is skipped entirely, so no relationship is emitted for it and the
        // size check below reports the shortfall.
        continue;
      }
      

      // The first surviving flag wins in the order Equivalence, Superset, Subset, Overlapness,
      // Disjointness, whatever the base relationship was. A base Subset with existence reporting
      // only overlap still yields Equivalence, since existence clears only Disjointness. Any other
      // base relationship, such as Disjointness, yields Overlapness regardless of the flags.
      if((rel==Equivalence.INSTANCE) || (rel instanceof Subsumption) || (rel==Overlapness.INSTANCE)){
        if(relationships[0])
          rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
                                                      this.pairs[i].getSecondElement(), Equivalence.INSTANCE));
        else if(relationships[1])
          rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
                                                      this.pairs[i].getSecondElement(), Superset.INSTANCE));
        else if(relationships[2])
          rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
                                                      this.pairs[i].getSecondElement(), Subset.INSTANCE));
        else if(relationships[3])
          rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
                                                      this.pairs[i].getSecondElement(), Overlapness.INSTANCE));
        else if(relationships[4])
          rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
                                                      this.pairs[i].getSecondElement(), Disjointness.INSTANCE));
      }else
        rels.add(new SchemaElementPairRelationship(this.pairs[i].getFirstElement(), 
            this.pairs[i].getSecondElement(), Overlapness.INSTANCE));
    }
    
    // Differs only when pairs were skipped for conflicts; the mismatch is reported, but the
    // shorter array is still returned.
    if(rels.size() != this.pairs.length)
      System.err.println("Extracted relationships different from the number of pairs to be examined");
    
    return (SchemaElementPairRelationship []) 
        (SchemaElementPairRelationship []) rels.toArray(new SchemaElementPairRelationship[0]);
  }
 
  
  /**
   * Equal instance counts rule out strict containment. A subset-like count rules out Equivalence
   * and Superset, and a superset-like count rules out Equivalence and Subset. Overlapness or
   * Disjointness from this module removes nothing.
   */
  private void rejectRelationshipsBasedOnNumOfInstances(SchemaElementPair pair, 
                                                          SemanticRelationship numinstancesRel, boolean[] relationships)throws RelationshipConflictException{
    if(numinstancesRel==Equivalence.INSTANCE){
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
    }else if(numinstancesRel==Subset.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
    }else if(numinstancesRel==Superset.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
    }
  }
  
  /**
   * Any non-disjoint existence result removes only Disjointness, while a disjoint one removes
   * every containment relationship and leaves Overlapness and Disjointness.
   */
  private void rejectRelationshipsBasedOnExistence(SchemaElementPair pair, 
                                                    SemanticRelationship existenceRel, boolean[] relationships)throws RelationshipConflictException{
    if(existenceRel!=Disjointness.INSTANCE){
      if(setFalseRel(relationships, Disjointness.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Dijsointness");
    }else{
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
    }
  }
  
  /**
   * Precision is the strictest check: Disjointness leaves only Disjointness, Overlapness leaves
   * Overlapness and Disjointness, and Subset or Superset removes Equivalence and the opposite
   * containment; an Equivalence result removes nothing.
   */
  private void rejectRelationshipsBasedOnPrecision(SchemaElementPair pair, 
                                                    SemanticRelationship precisionRel, boolean[] relationships)throws RelationshipConflictException{
    if(precisionRel==Disjointness.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
      if(setFalseRel(relationships, Overlapness.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Overlapness");
    }else if(precisionRel==Overlapness.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Overlapness");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
    }else if(precisionRel==Subset.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Superset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Superset");
    }else if(precisionRel==Superset.INSTANCE){
      if(setFalseRel(relationships, Equivalence.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Equivalence");
      if(setFalseRel(relationships, Subset.INSTANCE)<0)
        throw new RelationshipConflictException(pair + " rejecting Subset");
    }
  }
  
  
  // returns -1 when rejecting the relationship would leave no candidate
  private int setFalseRel(boolean [] rels, SemanticRelationship rel){
    
    System.out.println( "rejecting " + rel);
    
    // Each branch clears its flag only if another flag is still true, which keeps at least one
    // candidate alive; clearing a flag that is already cleared still succeeds while others remain.
    if(rel == Equivalence.INSTANCE){
      if((rels[1]) || (rels[2]) || (rels[3]) || (rels[4]))
        rels[0] = false;
      else
        return -1;
    }
    if(rel == Superset.INSTANCE){
      if((rels[0]) || (rels[2]) || (rels[3]) || (rels[4]))
        rels[1] = false;
      else
        return -1;
    }
    if(rel == Subset.INSTANCE){
      if((rels[0]) || (rels[1]) || (rels[3]) || (rels[4]))
        rels[2] = false;
      else
        return -1;
    }
    if(rel == Overlapness.INSTANCE){
      if((rels[1]) || (rels[2]) || (rels[0]) || (rels[4]))
        rels[3] = false;
      else
        return -1;
    }
    if(rel == Disjointness.INSTANCE){
      if((rels[1]) || (rels[2]) || (rels[0]) || (rels[3]))
        rels[4] = false;
      else
        return -1;
    }
    // Also reached for a relationship outside the five handled here, which changes nothing.
    return 1;
  }
}
