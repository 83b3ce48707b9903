/*
 * Combines matcher modules into one bidirectional degree for each compatible schema element pair.
 * Modules are registered first as non-auxiliary or auxiliary. getPairs then runs mapCompatibles,
 * which multiplies the non-auxiliary degrees together and lets each auxiliary degree move that
 * product part of the way towards 1. Each input pair yields one SimilarSchemaElementPair, in input
 * order.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class Aggregator {
  SchemaElementPair[] compatiblepairs = null;
  ArrayList nonauxmodules = null;
  ArrayList auxmodules = null;
  AbstractModule numberinstances = null;
  AbstractModule precision = null;
  AbstractModule existence = null;
  ArrayList aggregatedPairs = null;
  
  /**
   * A null or empty array becomes an empty one, so getPairs then returns an empty array without
   * touching the module lists.
   */
  public Aggregator(SchemaElementPair [] compatiblepairs) throws UninstantiatedException{
    if((compatiblepairs == null) || (compatiblepairs.length == 0))
      this.compatiblepairs = new SchemaElementPair[0];
    else
      this.compatiblepairs = compatiblepairs;
  }
  
  public void addNonAuxiliaryModule(AbstractModule module){
    if(module == null)
      return;
    if(nonauxmodules == null)
      nonauxmodules = new ArrayList();
    nonauxmodules.add(module);
  }
  
  public void addAuxiliaryModule(AbstractModule module){
    if(module == null)
      return;
    if(auxmodules == null)
      auxmodules = new ArrayList();
    auxmodules.add(module);
  }
  
  /**
   * Expects at least one module of each kind to have been added, since both lists are created only
   * by the add methods and are iterated directly here.
   */
  public SimilarSchemaElementPair[] getPairs(){
    ArrayList pairs = mapCompatibles();
    return (SimilarSchemaElementPair[]) (SimilarSchemaElementPair[]) pairs.toArray(new SimilarSchemaElementPair[0]);
  }
  
  private ArrayList mapCompatibles(){
    ArrayList compatibles = new ArrayList();
    for(int i=0; i<this.compatiblepairs.length; i++){
      // Starts at (1,1), the identity for multiply, so modules giving (0.8,0.9) and (0.5,1.0)
      // leave (0.4,0.9); a module returning null leaves the degree unchanged.
      BidirectionalDegree aggregated = new BidirectionalDegree(1,1);
      Iterator it = nonauxmodules.iterator();
      while(it.hasNext()){
        AbstractModule module = (AbstractModule) it.next();
        SimilarSchemaElementPair similarity = module.getBidirectionalSimilarity(this.compatiblepairs[i]);
        System.out.println("nonaux " + similarity);
        if(similarity != null)
          aggregated.multiply(similarity.getDegree());
      }
      it = auxmodules.iterator();
      while(it.hasNext()){
        AbstractModule module = (AbstractModule) it.next();
        SimilarSchemaElementPair similarity = module.getBidirectionalSimilarity(this.compatiblepairs[i]);
        System.out.println("aux " + similarity);
        if(similarity != null){
          // auxiliary modules only raise the degree towards 1, averaged with the current value
          double currentForwardDegree = aggregated.getForwardDegree();
          double currentBackwardDegree = aggregated.getBackwardDegree();
          double remainingForward = 1 - currentForwardDegree;
          double remainingBackward = 1 - currentBackwardDegree;
          // This works out to current + remaining * s / 2, so current 0.6 and auxiliary degree 0.5
          // give 0.6 + 0.4 * 0.5 / 2 = 0.7; with degrees in [0,1] the result stays in [0,1].
          aggregated.setForwardDegree((currentForwardDegree + (currentForwardDegree + 
              (remainingForward * similarity.getDegree().getForwardDegree()))) / 2);
          aggregated.setBackwardDegree((currentBackwardDegree + (currentBackwardDegree + 
              (remainingBackward * similarity.getDegree().getBackwardDegree()))) / 2);
        }
      }
      System.out.println("finally " + aggregated);
      compatibles.add(new SimilarSchemaElementPair(this.compatiblepairs[i], aggregated));
    }
    return compatibles;
  }
}
