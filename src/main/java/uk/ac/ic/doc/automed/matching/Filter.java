/*
 * Generates candidate schema element pairs and scores each one by averaging the bidirectional
 * degrees that the added modules return. Modules must be added before either getter, and each
 * getter walks every pair through every module. getCompatibles keeps only pairs whose averaged
 * forward plus backward degree reaches a threshold, while getAllPairs keeps every pair.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class Filter {
  private ArrayList modules = null;
  private SchemaElementPair [] pairs = null;
  
  /**
   * Builds the full cross product in order of the first array, so 3 and 4 elements give 12 pairs,
   * the first four pairing elems1[0] with each element of elems2; an empty side is rejected
   * instead of giving zero pairs.
   */
  public Filter(SchemaElement[] elems1, SchemaElement[] elems2) throws UninstantiatedException{
    if((elems1.length == 0) || (elems2.length == 0))
      throw new UninstantiatedException("None pairs between the data sources");
    
    ArrayList foundpairs = new ArrayList();
    for(int i=0; i<elems1.length; i++)
      for(int j=0; j<elems2.length; j++)
        foundpairs.add(new SchemaElementPair(elems1[i], elems2[j]));
    
    this.pairs = (SchemaElementPair [])
                    (SchemaElementPair []) foundpairs.toArray(new SchemaElementPair[0]);
  }
  
  public Filter(SchemaElementPair [] pairs) throws UninstantiatedException{
    if((pairs==null) || (pairs.length == 0))
      throw new UninstantiatedException("None pairs between the data sources");
    this.pairs = pairs;
  }
  
  public void addModule(AbstractModule module){
    if(module == null)
      return;
    if(this.modules == null)
      modules = new ArrayList();
    modules.add(module);
  }
  
  public SimilarSchemaElementPair [] getCompatibles(double threshold){
    ArrayList compatibles = new ArrayList();
    
    for(int i=0; i<this.pairs.length; i++){
      // Averages only the modules that gave a non-NaN degree: (0.8,0.6) and (0.4,0.2) give
      // (0.6,0.4), which sums to 1.0, so a threshold of 0.9 keeps the pair.
      BidirectionalDegree aggregated = new BidirectionalDegree(0,0);
      int contributedModules = 0;
      System.out.println(this.pairs[i]);
      Iterator it = modules.iterator();
      while(it.hasNext()){
        AbstractModule module = (AbstractModule) it.next();
        SimilarSchemaElementPair similarity = module.getBidirectionalSimilarity(this.pairs[i]);
        if(similarity != null){
          BidirectionalDegree d =similarity.getDegree();
          if(!d.isNaN()){
            contributedModules++;
            aggregated.add(similarity.getDegree());
            System.out.println("\t" + similarity.getDegree());
          }
        }
      }
      // With no contributing module this is 0/0, giving NaN, which never passes overFunction, so
      // the pair is dropped.
      aggregated.divide(new BidirectionalDegree(contributedModules,contributedModules));
      System.out.println( "rel " + this.pairs[i] + ":" + aggregated);
      if(aggregated.overFunction(threshold))
        compatibles.add(new SimilarSchemaElementPair(this.pairs[i], aggregated));
    }
    
    return (SimilarSchemaElementPair [])
        (SimilarSchemaElementPair []) compatibles.toArray(new SimilarSchemaElementPair[0]);
  }
  
  public SimilarSchemaElementPair [] getAllPairs(){
    ArrayList all = new ArrayList();
    
    for(int i=0; i<this.pairs.length; i++){
      BidirectionalDegree aggregated = new BidirectionalDegree(0,0);
      int contributedModules = 0;
      Iterator it = this.modules.iterator();
      while(it.hasNext()){
        AbstractModule module = (AbstractModule) it.next();
        SimilarSchemaElementPair similarity = module.getBidirectionalSimilarity(this.pairs[i]);
        // Unlike getCompatibles, NaN degrees are counted here, so one NaN makes the pair's average
        // NaN, and a pair with no results is still returned with a NaN degree.
        if(similarity != null){
          contributedModules++;
          aggregated.add(similarity.getDegree());
        }
      }
      aggregated.divide(new BidirectionalDegree(contributedModules,contributedModules));
      all.add(new SimilarSchemaElementPair(this.pairs[i], aggregated));
    }
    return (SimilarSchemaElementPair [])
        (SimilarSchemaElementPair []) all.toArray(new SimilarSchemaElementPair[0]);
  }
}
